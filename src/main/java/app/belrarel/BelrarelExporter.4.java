package app.belrarel;

import app.book.model.CartItem2;
import app.book.model.PackageWriter;
import photo.db.UploadSession;
import app.mivavex.page.ImageItem;
import fenralix.app.mivavex.BookPage;
import fenralix.app.mivavex.MivaVexModel;
import app.storage.ImageUtils;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.NodeUtil;

import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * Book export path: lays out each page's nodes in the belrarel XML and writes
 * the finished file.
 */
public class BelrarelExporter {

  // ======================================================================
  // exportBook() — 책 전체 export
  // ======================================================================
  public static void exportBook(Context context, UploadSession upload, CartItem2 item, String item_dir) throws ExportException {

    // Pages are processed in buildPages order and their DOM nodes are changed in place. The file
    // is written only after every page is handled, so any exception thrown in the loop skips the
    // write.
    MivaVexModel localbook = item.findBook(upload);
    int style = localbook.style;

    Vector<BookPage> pages = (Vector<BookPage>) localbook.buildPages(context, true, false);

    PackageWriter writer = new PackageWriter(context);

    for (int i = 0; i < pages.size(); i++) {
      BookPage nowpage = pages.get(i);

      // One page that is not loaded aborts the whole export. The message names the cover kind by
      // theme code: "H" picks the first text, and every other code picks the second.
      if (!nowpage.loaded) {
        String mesttt = localbook.signature + " " + ImageUtils.themeName(localbook.theme);
        if (ImageUtils.themeCode(localbook.theme).equals("H")) {
          mesttt += " 소프트커버 인스타북 업로드에 실패 하였습니다.";
        } else {
          mesttt += " 하드커버 인스타북 업로드에 실패 하였습니다.";
        }
        throw new ExportException(mesttt,"인스타북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
      }


      // For theme "S" front covers, every item whose left is below half the page height plus 20
      // moves 6 left and grows 6 taller. For example, height 400 gives target 200, so left 215
      // becomes 209. This runs before clamping, so a left of 3 becomes -3 and is then raised to 0.
      if (ImageUtils.themeCode(localbook.theme).equals("S") && nowpage.type == 1) {
        for(int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = (BookPage.PageImage) nowpage.items.get(j);
          float target = (float) nowpage.getHeight() / 2;
          if (nowitem != null && nowitem.left - target < 20) {
            nowitem.left = nowitem.left - 6;
            nowitem.height = nowitem.height + 6;
          }
        }
      }

      // Types 1 and 3 take the second branch, which can offset covers. All other types are laid
      // out without offsets.
      if (nowpage.type != 1 && nowpage.type != 3) {
        ArrayList<Node> imageframe = new ArrayList<Node>();
        ArrayList<Node> itemframe = new ArrayList<Node>();
        ArrayList<Node> pageframe = new ArrayList<Node>();
        ArrayList<Node> textframe = new ArrayList<Node>();

        imageframe.add(nowpage.templateNode.cloneNode(true));
        for (int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = (BookPage.PageImage) nowpage.items.get(j);
          ImageItem imageitem = nowpage.imageItems.get(j);

          // 페이지 범위 안으로 제한
          if (nowitem.top < 0)
            nowitem.top = 0;

          // Origin and size are bounded separately, so left + width can still exceed the page
          // width.
          if (nowitem.left < 0)
            nowitem.left = 0;

          if (nowitem.width > nowpage.getWidth())
            nowitem.width = nowpage.getWidth();

          if (nowitem.height > nowpage.getHeight())
            nowitem.height = nowpage.getHeight();

          // ImageItem receives sums, not raw geometry. For example, width 300, top 40, height 200
          // and left 10 give rotation 340, offsetX 10, offsetY 210 and scale 40.
          imageitem.rotation = nowitem.width + nowitem.top;
          imageitem.offsetX = nowitem.left;
          imageitem.offsetY = nowitem.height + nowitem.left;
          imageitem.scale = nowitem.top;
          nowitem.applyTo(imageitem);
          // The deep clone is taken after applyTo, so later edits to nowitem.node do not reach the
          // exported frame.
          itemframe.add(nowitem.node.cloneNode(true));
        }


        if (nowpage.fields.size() > 0) {
          for (int j = 0; j < nowpage.fields.size(); j++) {

            BookPage.PageField field = (BookPage.PageField) nowpage.fields.get(j);
            // Kind 10 fields are always exported with empty text.
            if(field.kind == 10){
              field.text="";
            }
            String righttext = "";
            // suffix must be non-null. A non-empty suffix is appended to the font string after one
            // space.
            if (!field.suffix.equals("")) {

              righttext = " " + field.suffix;
            } else {
              righttext = "";
            }

            field.render(context, field.text, ImageUtils.resolveSource(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width, field.align, 0);

            textframe.add(field.node.cloneNode(true));
          }
        }

        // 기존 imageFrame / textFrame 제거
        int l = NodeUtil.lastChildIndex(nowpage.pageNode, 1);
        // The loop walks backward, so removing a child does not shift the indices still to visit.
        // Only element nodes named imageFrame or textFrame are removed.
        while (l >= 0) {
          Node ee = (Node) nowpage.pageNode.getChildNodes().item(l);
          if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("imageFrame") ) {
            nowpage.pageNode.removeChild(ee);
          } else if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("textFrame") ) {
            nowpage.pageNode.removeChild(ee);
          }
          l--;
        }

        for(int j = itemframe.size() - 1; j >= 0; j--){
          // Child indices count every node, including whitespace text. With more than four
          // children, frames inserted in reverse before index 4 end up in list order. Otherwise
          // they are appended.
          if(nowpage.pageNode.getChildNodes().getLength() > 4)
            nowpage.pageNode.insertBefore(itemframe.get(j), nowpage.pageNode.getChildNodes().item(4));
          else
            nowpage.pageNode.appendChild(itemframe.get(j));
        }

        // Text frames are always appended last on the page, after all image frames.
        for(int j = 0; j < textframe.size(); j++ ) {
          nowpage.pageNode.appendChild(textframe.get(j));
        }


      } else {
        ArrayList<Node> imageframe = new ArrayList<Node>();
        ArrayList<Node> itemframe = new ArrayList<Node>();
        ArrayList<Node> pageframe = new ArrayList<Node>();
        ArrayList<Node> textframe = new ArrayList<Node>();

        imageframe.add(nowpage.templateNode.cloneNode(true));
        nowpage.getHeight();
        nowpage.getWidth();

        float height_target =0;
        float width_target =0;
        float topeta=0;
        float lefteta=0;
        // 앞표지는 기본 표지 크기와의 차이의 절반만큼 위치를 옮김
        if(nowpage.type == 1) {
          // A default type-1 page is built only to read its size. The offsets are half the size
          // difference: height 1200 against 1100 gives topeta 50. For type 3 both offsets stay 0.
          BookPage temp = new BookPage(context, 1, nowpage.theme, nowpage.size, nowpage.style);
          height_target = (float) temp.getHeight();
          width_target = (float) temp.getWidth();
          topeta = (float) ((float) nowpage.getHeight() - height_target) / 2;
          lefteta = (float) ((float) nowpage.getWidth() - width_target) / 2;
        }

        for(int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = (BookPage.PageImage) nowpage.items.get(j);

          if (nowitem.top < 0)
            nowitem.top = 0;

          if (nowitem.left < 0)
            nowitem.left = 0;

          if (nowitem.width > nowpage.getWidth())
            nowitem.width = nowpage.getWidth();

          if (nowitem.height > nowpage.getHeight())
            nowitem.height = nowpage.getHeight();



          ImageItem imageitem = nowpage.imageItems.get(j);
          // A fresh ImageItem goes to applyTo, so the page's own item keeps its fields. matrix is
          // assigned, not copied, so both items refer to the same object.
          ImageItem imageitem2 = new ImageItem();
          imageitem2.title = imageitem.title;
          imageitem2.selected = imageitem.selected;
          imageitem2.type = imageitem.type;
          imageitem2.id = imageitem.id;
          imageitem2.path = imageitem.path;
          imageitem2.width = imageitem.width;
          imageitem2.status = imageitem.status;
          imageitem2.pivotX = imageitem.pivotX;
          imageitem2.maxX = imageitem.maxX;
          imageitem2.maxY = imageitem.maxY;
          imageitem2.pivotY = imageitem.pivotY;
          imageitem2.rotation = nowitem.width + nowitem.top;
          imageitem2.offsetX = nowitem.left;
          imageitem2.offsetY = nowitem.height + nowitem.left;
          imageitem2.scale = nowitem.top;
          imageitem2.caption = imageitem.caption;
          imageitem2.minY = imageitem.minY;
          imageitem2.height = imageitem.height;
          imageitem2.minX = imageitem.minX;
          imageitem2.extentX = imageitem.extentX;
          imageitem2.matrix = imageitem.matrix;
          imageitem2.mode = imageitem.mode;
          imageitem2.mask = imageitem.mask;
          imageitem2.label = nowitem.label;


          // Only items with a positive crop size get the cover offsets. Others keep the values set
          // just above.
          if(imageitem.cropWidth> 0 && imageitem.cropHeight> 0){
            imageitem2.offsetX= nowitem.left+topeta;
            imageitem2.offsetY= nowitem.height + nowitem.left+topeta;
            imageitem2.scale = nowitem.top+lefteta;
            imageitem2.rotation = nowitem.width + nowitem.top+lefteta;
          }

          nowitem.applyTo(imageitem2);
          itemframe.add(nowitem.node.cloneNode(true));

        }
        if (nowpage.fields.size() > 0) {
          for (int j = 0; j < nowpage.fields.size(); j++) {

            BookPage.PageField field = (BookPage.PageField) nowpage.fields.get(j);
            if(field.kind == 10){
              field.text="";
            }

            String righttext = "";
            if (!field.suffix.equals("")) {

              righttext = " " + field.suffix;
            } else {
              righttext = "";
            }

            // Types 5 and 6 are the only fields shifted by the cover offsets. Type 6 is rendered
            // at 90 degrees.
            if (field.fieldType == 5 || field.fieldType == 6) {
              // 6은 90도 회전
              field.render(context, field.text, ImageUtils.resolveSource(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left+topeta, field.top+lefteta, field.height, field.width, field.align, (field.fieldType == 6 ? 90 : 0));
            } else if (field.fieldType == 7) {
              // Types 7, 8 and 11 use a fixed font name instead of resolving field.source.
              field.render(context, field.text , MathHelper.concat("나눔고딕", righttext), Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else if (field.fieldType == 8) {
              // Type 8 ignores field.text and prints the date at export time, so re-exporting
              // changes it.
              String time = ImageUtils.formatDate(new Date());
              field.render(context, time, MathHelper.concat("나눔고딕", righttext), Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else if (field.fieldType == 11) {
              field.render(context, field.text , "나눔고딕" + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else {
              field.render(context, field.text, ImageUtils.resolveSource(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width, field.align, 0);
            }
            textframe.add(field.node.cloneNode(true));
          }
        }

        // 기존 imageFrame / textFrame 제거
        int l = NodeUtil.lastChildIndex(nowpage.pageNode, 1);
        while(l >= 0) {
          Node ee = (Node) nowpage.pageNode.getChildNodes().item(l);
          if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("imageFrame") ) {
            nowpage.pageNode.removeChild(ee);
          } else if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("textFrame") ) {
            nowpage.pageNode.removeChild(ee);
          }
          l--;
        }

        for(int j = itemframe.size() - 1; j >= 0; j--){
          if(nowpage.pageNode.getChildNodes().getLength() > 4)
            nowpage.pageNode.insertBefore(itemframe.get(j), nowpage.pageNode.getChildNodes().item(4));
          else
            nowpage.pageNode.appendChild(itemframe.get(j));
        }

        for(int j = 0; j < textframe.size(); j++ ) {
          nowpage.pageNode.appendChild(textframe.get(j));
        }
      }


      // The spine is inserted only on the front cover, and only when scale is positive. scale is
      // the distance that elements to the right move.
      if(localbook.scale > 0 && nowpage.type == 1) {
        float target = (float) nowpage.getHeight() / 2;

        BookPage temp = null;
        //책등 삽입
        if ((int) localbook.pageWidth > 36 && (int) localbook.pageWidth <= 66)
          temp = new BookPage(context, 12, localbook.theme, localbook.size, localbook.style);
        else if ((int) localbook.pageWidth > 66 && (int) localbook.pageWidth <= 86)
          temp = new BookPage(context, 13, localbook.theme, localbook.size, localbook.style);
        else if ((int) localbook.pageWidth > 86)
          temp = new BookPage(context, 14, localbook.theme, localbook.size, localbook.style);


        // The cover takes the width of the spine template.
        String width = temp.pageNode.getAttributes().getNamedItem("width").getNodeValue();
        nowpage.pageNode.getAttributes().getNamedItem("width").setNodeValue(width);

        String filename="", width1="", height1="", x="", y="";
        // Only the first matching image in the template is read. Every matching background on the
        // cover then receives those same five attributes.
        for(int j = 0; j < temp.pageNode.getChildNodes().getLength(); j++ ) {
          Node ee = (Node) temp.pageNode.getChildNodes().item(j);
          if ( ee.getNodeName().equals("image") && android.support.v4.media.a_2.d(ee, "src","res:background")) {
            filename = ee.getAttributes().getNamedItem("filename").getNodeValue();
            width1 = ee.getAttributes().getNamedItem("width").getNodeValue();
            height1 = ee.getAttributes().getNamedItem("height").getNodeValue();
            x = ee.getAttributes().getNamedItem("x").getNodeValue();
            y = ee.getAttributes().getNamedItem("y").getNodeValue();
            break;
          }
        }

        for(int j = 0; j < nowpage.pageNode.getChildNodes().getLength(); j++ ) {
          Node ee = (Node) nowpage.pageNode.getChildNodes().item(j);
          if ( ee.getNodeName().equals("image") && android.support.v4.media.a_2.d(ee, "src","res:background")) {
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("filename").setNodeValue(filename);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("width").setNodeValue(width1);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("height").setNodeValue(height1);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(x);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("y").setNodeValue(y);
          }
          else if ( ee.getNodeName().equals("image") && android.support.v4.media.a_2.d(ee, "src","res:icon")) {
            // x must be present and numeric, or parsing throws. Elements at or left of target keep
            // their x.
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());

            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              float left = nowleft + ((float)localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              // 가운데 이후 요소는 책등 폭만큼 오른쪽으로 이동
              float left = nowleft + (float) localbook.scale;
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }

          }
          else if ( (ee.getNodeName().equals("imageFrame") )  ) {
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());

            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              float left = nowleft + ((float)localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              float left = nowleft + (float) localbook.scale;
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }
          }else if(ee.getNodeName().equals("textFrame") ) {
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());


            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            // Rotated text frames move by half the spine width. With scale 40, x 500 becomes 520,
            // while an unrotated frame past target becomes 540.
            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              // 회전된 텍스트는 책등 폭의 절반만 이동
              float left = nowleft + ((float)localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              float left = nowleft + (float) localbook.scale;
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }
          }


        }



      }



      // A page that fails validation aborts the export with the same user text as a missing design
      // file.
      if( !writer.validate(nowpage.pageNode)) {
        String mesttt = localbook.signature + " " + ImageUtils.themeName(localbook.theme);
        if (ImageUtils.themeCode(localbook.theme).equals("H")) {
          mesttt += " 소프트커버 업로드에 실패 하였습니다.";
        } else {
          mesttt += " 하드커버 업로드에 실패 하였습니다.";
        }
        throw new ExportException(mesttt,"인스타북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
      }

    }

    // item_dir is joined without a separator, so it must already end with one.
    writer.write(item_dir + "belrarel.xml");
  }

}
