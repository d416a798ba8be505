package app.storage;

import java.io.File;

/**
 * Folder helper of the upload dialog: empties the product scratch folders before a cart item is
 * opened again.
 */
public class CoverUtils {

    /** The kids book's page size in inches: its pages are baseSize x baseSize ("8x8"). */
    public static int baseSize = 8;

    /** The name an output product (cart type 18) is listed under before goodsSubtitle: its size (ProductCodes.actionType), as the order form names it. */
    public static String goodsTitle(int productType) {
        return ProductCodes.actionType(productType);
    }

    /** The name a sticker product (cart type 21) is listed under before stickerSubtitle: its size (ProductCodes.stickerType). */
    public static String stickerTitle(int productType) {
        return ProductCodes.stickerType(productType);
    }

    /**
     * The name an output product (cart type 18) is listed under after its product name, by its
     * product code as the cart shows it: " 종이슬로건", " 포스터", " 포토엽서", " 디자인 증명사진"
     * (code 22); "" for another code.
     */
    public static String goodsSubtitle(int productType) {
        String kind = ImageUtils.getPrintProductKind(productType);
        if (kind.equals("slogan")) return " 종이슬로건";
        if (kind.equals("poster")) return " 포스터";
        if (kind.equals("postcard")) return " 포토엽서";
        if (productType == 22) return " 디자인 증명사진";
        return "";
    }

    /**
     * The kind a sticker product (cart type 21) is listed under after its size, by its code as the
     * main menu opens it: 5 custom, 7 tattoo, 9..11 tin cases, 12 smart tok, 13 magnet; the others stickers.
     */
    public static String stickerSubtitle(int productType) {
        return productType == 13 ? " 마그넷" : productType == 12 ? " 스마트톡" : productType >= 9 && productType <= 11 ? " 틴케이스"
                : productType == 7 ? " 타투 스티커" : productType == 5 ? " 커스텀 스티커" : " 스티커";
    }

    /** Deletes everything inside dir (sub-folders too) and keeps dir itself. A missing dir is left alone. */
    public static void clearDirectory(String dir) {
        if (dir == null) {
            return;
        }
        File[] children = new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child.getPath());
            }
            child.delete();
        }
    }
}
