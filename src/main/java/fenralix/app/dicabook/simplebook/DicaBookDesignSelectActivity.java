package fenralix.app.dicabook.simplebook;

/**
 * Design selection of the simple book (products 18 to 21): as the DicaBook one, handing the new
 * book to DicaBookDesignUpdateActivity, which fetches the design files first.
 */
public class DicaBookDesignSelectActivity extends fenralix.app.dicabook.DicaBookDesignSelectActivity {

    @Override
    public String nextScreen() {
        return "fenralix.app.dicabook.simplebook.DicaBookDesignUpdateActivity";
    }
}
