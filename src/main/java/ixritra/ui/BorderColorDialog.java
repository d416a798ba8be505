/*
 * Shows a grid of square color swatches, three to a row, built in onCreate from
 * IxritraColors.colors, followed by one text cell for the no-border choice. Every cell carries its
 * choice as an Integer tag. A tap copies that tag into selectedColor and dismisses the dialog, so
 * whoever shows the dialog reads selectedColor once it has closed.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import fenralix.app.R;
import fenralix.app.ixritra.IxritraColors;
import app.storage.ImageUtils;

public class BorderColorDialog extends Dialog
{
    public LinearLayout rowContainer;
    /**
     * Kept so onCreate can build the rows, cells and typeface with the same context the dialog was
     * created with.
     */
    public Context context;

    /**
     * After a tap this holds the clicked cell's tag: an index into IxritraColors.colors, or 100
     * for no border. If the dialog is closed by touching outside, it keeps Color.WHITE (-1).
     */
    public int selectedColor = Color.WHITE;

    public BorderColorDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.dlg_border_color);
        this.setCanceledOnTouchOutside(true);

        rowContainer = (LinearLayout)findViewById(R.id.layoutList);
        // Removes whatever the layout file put in the list, so only the generated rows remain.
        rowContainer.removeAllViews();

        LinearLayout row = null;
        
        // One cell per color plus a trailing "no border" cell, three cells per row
        for (int i = 0; i <= IxritraColors.colors.length; i++)
        {
            // Every third index starts a new row. With 7 colors the loop covers i = 0..7 and opens
            // rows at 0, 3 and 6, giving rows of 3, 3 and 2 cells. Because i starts at 0, row is
            // set before the first addView.
            if (i % 3 == 0)
            {
                new View(context);
                
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                rowContainer.addView(row);
            }

            ImageView button = new ImageView(context);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                
            int w = ImageUtils.dpToPx(context, 50.0f), h = w;
                
            // The bitmap is 4 px smaller than the 50 dp cell, e.g. 96x96 inside a 100 px cell, and
            // FIT_CENTER scales it into the view.
            Bitmap bitmap = Bitmap.createBitmap(w - 4, h - 4, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            canvas.setBitmap(bitmap);
                
            int value = i;
                
            // The extra last index has no entry in colors, so it must be handled here before
            // colors[i] is read.
            if (i == IxritraColors.colors.length)
            {
                paint.setColor(Color.WHITE);
                paint.setTypeface(ImageUtils.loadTypeface("nanumgothic.ttf", context));
                paint.setStrokeWidth(1.0f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setTextSize(24.0f);
                
                canvas.drawText("테두리", w / 2, h / 2 - 10, paint);
                canvas.drawText("없음", w / 2, h / 2 + 10, paint);
                
                // Tag value for the "no border" choice
                value = 100;
            }
            else
            {
                // Outlines the swatch with a 2 px stroke in that color. With w = 100 the rectangle
                // runs from (3,3) to (94,94) inside the 96 px bitmap.
                Rect rect = new Rect(3, 3, w - 6, h - 6);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(IxritraColors.colors[i]);
                canvas.drawRect(rect, paint);
            }
                
            button.setTag(value);
            button.setImageBitmap(bitmap);
                
            // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the horizontal row
            // accepts it and sizes each cell to w by h.
            row.addView(button, new TableRow.LayoutParams(w, h));
                
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectedColor = (Integer)v.getTag();
                    dismiss();
                }
            });
        }
    }
}
