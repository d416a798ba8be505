package fenralix.app.dicabook.probook;

/** Makes a probook before editing: as the DicaBook one. */
public class DicaBookMakeProductActivity extends fenralix.app.dicabook.DicaBookMakeProductActivity {
}
