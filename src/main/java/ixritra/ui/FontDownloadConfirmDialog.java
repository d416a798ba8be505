/*
 * Asks the user to confirm a design update, showing a message plus the design name and its size in
 * MB. One constructor takes these values from TextSettings. The other takes them from
 * BookItemSettings and also swaps in a different message. The confirm button sets confirmed before
 * dismissing, while the close button only dismisses, leaving it false.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.mivavex.page.BookItemSettings;
import app.book.model.TextSettings;
import fenralix.app.R;
import text.NumberFormatter;
import text.TextBuilder;

public class FontDownloadConfirmDialog extends Dialog
{
    public String fontSize = "";
    public String fontName = "";
    /**
     * Stays false when the dialog is closed by the close button or the back key.
     */
    public boolean confirmed = false;
    public String message = "편집 중인 포토북 디자인을\n최신 버전으로\n업데이트 합니다.";
    
    public FontDownloadConfirmDialog(Context context, TextSettings settings)
    {
        super(context);
        
        fontName = settings.text;
        StringBuilder builder = new StringBuilder();
        // The size text is built from fontSize through a one-decimal pattern and an MB unit.
        fontSize = NumberFormatter.formatAppend("%.1f", new Object[]{settings.fontSize}, builder, "MB");
    }
    
    public FontDownloadConfirmDialog(Context context, BookItemSettings settings)
    {
        super(context);
        
        fontName = settings.name;
        // Here the size is plain string concatenation with no rounding, so it shows scale's own
        // string form followed by MB.
        fontSize = "" + settings.scale + "MB";
        
        // This constructor replaces the default message with the Instagram ixritra wording.
        message = "편집 중인 인스타그램포토북 디자인을\n최신 버전으로\n업데이트 합니다.";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.dlg_font_download_confirm);
        
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmed = true;
                dismiss();
            }
        });
        
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
        
        TextView textView = (TextView)findViewById(R.id.txtFontName);
        // The message goes into txtFontName, and the name and size both go into txtFontSize as two
        // lines.
        textView.setText(message);
        
        textView = (TextView)findViewById(R.id.txtFontSize);
        textView.setText(TextBuilder.startingWith("디자인 - ").append(fontName).append("\n사이즈 - ").append(fontSize).toString());
    }
}
