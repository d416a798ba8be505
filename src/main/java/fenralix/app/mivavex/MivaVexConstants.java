package fenralix.app.mivavex;

/**
 * The MivaVex editor page under the name MaskResetClickListener and MivaVexDragLayer use (the cell
 * id arrays are MivaVexPageFragment's): the same page, updateCell and refresh being its
 * applyFrameRatio and refreshPage.
 */
public class MivaVexConstants extends MivaVexPageFragment {

    public void updateCell(fenralix.app.drag.MivaVexImageCell cell, float ratio) {
        applyFrameRatio(cell, ratio);
    }

    public void refresh() {
        refreshPage();
    }
}
