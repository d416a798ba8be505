package fenralix.app;
import android.view.View;

import app.book.model.CartItem;
import app.book.model.EventChecker;
import model.QuantityDetails;
import app.storage.ImageUtils;
import util.NumberFormatter;
import java.util.ArrayList;

/**
 * Cart screen; the four fields below hold the state that applyOrderQuantities reads from and
 * appends to.
 */
public class CartActivity extends PhotoActivity implements View.OnClickListener{

	/**
	 * cartData.events.items is cast to ArrayList<CartItem> on every access, so it must hold that
	 * runtime type or the method throws ClassCastException.
	 */
	public EventChecker cartData;
	/**
	 * When false, which is the default, an item already at quantity zero is left alone. When true,
	 * that item's extra is charged the full requested count at list price.
	 */
	public boolean accumulateExtra = false;
	/**
	 * Must be non-null before applyOrderQuantities runs, because isEmpty is called on it. Entries
	 * are joined with "^^".
	 */
	public String amounts;
	/**
	 * Must also be non-null and is "^^"-separated like amounts. Each entry reads
	 * G^size^S^removed^total.
	 */
	public String discountInfo;

	/*
	 * Deducts the ordered quantities per print size from the cart items, appends the
	 * amounts and discount info, and returns the summed amount.
	 */
	public int applyOrderQuantities(QuantityDetails qttyDet)
	{
		// Sum of (list price - unit price) * removed over every deduction. It goes negative
		// wherever an item's unitPrice exceeds the list price.
		int amount21 = 0;

		// Every size block is tested against every item. An item's sizeName equals at most one
		// size string, so each item is changed by one block at most. Items with a size not listed
		// here stay as they are.
		for (int i=0; i < ((ArrayList<CartItem>)cartData.events.items).size(); i++ ){

			// The requested count is never decremented. When several cart items share a size, each
			// one is deducted by the full requested count on its own.
			if (qttyDet.qty3x4 > 0){
				// sizeName must be non-null, because equals is called on it.
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("3x4") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					// The test is strictly greater. An item holding exactly the requested count
					// falls to the else branch, is zeroed, and passes a remainder of 0.
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty3x4)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
																									- qttyDet.qty3x4;
						removedQtty = qttyDet.qty3x4;
					}
					else
					{
						// The item runs out, and the unmet part (requested minus removed) goes to
						// calculateExtra with the same index 0 used for getPrice. Example:
						// quantity 3 and requested 5 give removed 3 and a remainder of 2.
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 0,
								qttyDet.qty3x4 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					// Index 0 pairs with "3x4". Each block uses one index for getPrice,
					// calculateExtra and lastPrice, and the three must stay in step.
					int narmal_price = ImageUtils.getPrice(this, 0);

					// Example: removed 2, list price 50 and unit price 30 give 2 * (50 - 30) = 40.
					int Prod_amt = removedQtty * (narmal_price - ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					// The separator goes only between entries. Text already present before the
					// call is appended to, not replaced.
					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						// This total is unit price times removed, not the price difference used
						// for Prod_amt. Example: removed 2 at unit price 30 gives "G^3x4^S^2^60".
						discountInfo = "G^3x4^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^3x4^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 0);
				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("3x4") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					// Reached only for an item that was already at zero. With accumulateExtra set,
					// extra grows by list price times the requested count, e.g. requested 3 at 50
					// adds 150. Nothing is deducted, recorded in amounts or discountInfo, or added
					// to the sum.
					if ((qttyDet.qty3x4 > 0) && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + ( ImageUtils.getPrice(this, 0)* qttyDet.qty3x4);
					}
				}


			}

			// Same steps as the 3x4 block, with index 1 for getPrice, calculateExtra and
			// lastPrice.
			if (qttyDet.qty3x5 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("3x5") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty3x5)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty3x5;
						removedQtty = qttyDet.qty3x5;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 1,
								qttyDet.qty3x5 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 1);

					int Prod_amt = removedQtty * ( narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;


					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^3x5^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^3x5^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}


					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 1);
				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("3x5") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					if ((qttyDet.qty3x5 > 0) && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + ( ImageUtils.getPrice(this, 1)* qttyDet.qty3x5);
					}
				}


			}

			// Same steps as the 3x4 block, with index 2.
			if (qttyDet.qtyD4 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("D4") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qtyD4)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qtyD4;
						removedQtty = qttyDet.qtyD4;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 2,
								qttyDet.qtyD4 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 2);

					int Prod_amt = removedQtty * (narmal_price - ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^D4^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^D4^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 2);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("D4") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					if ((qttyDet.qtyD4 > 0) && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra+ (ImageUtils.getPrice(this, 2)* qttyDet.qtyD4);
					}
				}


			}
			// Same steps as the 3x4 block, with index 3.
			if (qttyDet.qty4x6 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("4x6") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty4x6)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty4x6;
						removedQtty = qttyDet.qty4x6;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 3,
								qttyDet.qty4x6 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 3);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^4x6^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^4x6^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 3);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("4x6") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					if ((qttyDet.qty4x6 > 0)  && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + ( ImageUtils.getPrice(this, 3)*qttyDet.qty4x6);
					}
				}


			}
			// Same steps as the 3x4 block, with index 4.
			if (qttyDet.qty5x7 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("5x7") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty5x7)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty5x7;
						removedQtty = qttyDet.qty5x7;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 4,
								qttyDet.qty5x7-removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 4);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^5x7^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^5x7^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 4);


				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("5x7") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					if ((qttyDet.qty5x7 > 0) && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra+ (ImageUtils.getPrice(this, 4) * qttyDet.qty5x7);
					}
				}


			}
			// Same steps as the 3x4 block, with index 5.
			if (qttyDet.qty6x8 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("6x8") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty6x8)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty6x8;
						removedQtty = qttyDet.qty6x8;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 5,
								qttyDet.qty6x8 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 5);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^6x8^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^6x8^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 5);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("6x8") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0){
					if ((qttyDet.qty6x8 > 0) && accumulateExtra){
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + (ImageUtils.getPrice(this, 5)*qttyDet.qty6x8);
					}
				}


			}
			// Same steps as the 3x4 block, with index 6.
			if (qttyDet.qty8x10 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("8x10") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{

					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty8x10)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty8x10;
						removedQtty = qttyDet.qty8x10;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter
								.calculateExtra(
								this, 6,
								qttyDet.qty8x10 - removedQtty, ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 6);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^8x10^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^8x10^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 6);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("8x10") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0) {
					if ((qttyDet.qty8x10 > 0) && accumulateExtra) {
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + (ImageUtils.getPrice(this, 6)*qttyDet.qty8x10);
					}
				}


			}

			// A4 uses index 10, not the next number in block order. The 10x14, 11x14 and 12x17
			// blocks below use 7, 8 and 9.
			if (qttyDet.qtyA4 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("A4") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qtyA4)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qtyA4;
						removedQtty = qttyDet.qtyA4;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter.calculateExtra(
								this, 10, qttyDet.qtyA4 - removedQtty,
								((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 10);

					int Prod_amt = removedQtty * (narmal_price - ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^A4^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^A4^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 10);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("A4") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0) {
					if ((qttyDet.qtyA4 > 0) && accumulateExtra) {
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra+ (ImageUtils.getPrice(this, 10)*qttyDet.qtyA4);
					}
				}


			}

			// Same steps as the 3x4 block, with index 7.
			if (qttyDet.qty10x14 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("10x14") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{

					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty10x14)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty10x14;
						removedQtty = qttyDet.qty10x14;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter.calculateExtra(
								this, 7, qttyDet.qty10x14 - removedQtty,
								((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 7);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^10x14^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^10x14^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 7);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("10x14") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0) {
					if ((qttyDet.qty10x14 > 0) && accumulateExtra) {
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra+ (ImageUtils.getPrice(this, 7)*qttyDet.qty10x14);
					}
				}

			}

			// Same steps as the 3x4 block, with index 8.
			if (qttyDet.qty11x14 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("11x14") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty11x14)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty11x14;
						removedQtty = qttyDet.qty11x14;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter.calculateExtra(this, 8,
										qttyDet.qty11x14 - removedQtty,
										((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 8);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^11x14^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^11x14^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 8);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("11x14") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0) {
					if ((qttyDet.qty11x14 > 0) && accumulateExtra) {
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra+ (ImageUtils.getPrice(this, 8)*qttyDet.qty11x14);
					}
				}


			}

			// Same steps as the 3x4 block, with index 9.
			if (qttyDet.qty12x17 > 0){
				if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("12x17") &&
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity != 0)
				{
					int removedQtty = 0;
					if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity > qttyDet.qty12x17)
					{
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity
								- qttyDet.qty12x17;
						removedQtty = qttyDet.qty12x17;

					}
					else
					{
						removedQtty = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity = 0;
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = NumberFormatter.calculateExtra(
								this, 9, qttyDet.qty12x17 - removedQtty,
								((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra);
					}

					int narmal_price = ImageUtils.getPrice(this, 9);

					int Prod_amt = removedQtty * (narmal_price-((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice);

					amount21 += Prod_amt;

					if(amounts.isEmpty())
					{
						amounts = String.valueOf(Prod_amt);
					}
					else
					{
						amounts = amounts + "^^" + Prod_amt;
					}

					if(discountInfo.isEmpty())
					{
						discountInfo = "G^12x17^S^" + removedQtty + "^" + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}
					else
					{
						discountInfo = discountInfo + "^^G^12x17^S^" + removedQtty + "^"  + ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).unitPrice * removedQtty;
					}

					((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).lastPrice = ImageUtils.getPrice(this, 9);

				}
				else if (((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).sizeName.equals("12x17") && ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).quantity ==0) {
					if ((qttyDet.qty12x17 > 0) && accumulateExtra) {
						((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra = ((CartItem)((ArrayList<CartItem>)cartData.events.items).get(i)).extra + (ImageUtils.getPrice(this, 9)*qttyDet.qty12x17);
					}
				}


			}

		}
		// Entries in amounts and discountInfo follow item order, then size-block order within an
		// item. The returned sum matches the sum of the entries added to amounts by this call.
		return amount21;


	}
}
