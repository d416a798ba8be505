package app.photoframe.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;

/**
 * A generic class to hold data to display in a list of selectable items (items can be checked).
 */
public class SelectableItem<T> implements MultiItemEntity {
    public T data; // 메인 데이터 저장 공간
    /**
     * Final, because getItemType reports it to choose the view type.
     */
    public final int itemType;
    public String label; // 표시할 레이블
    /**
     * This is zero unless the four-argument constructor sets it.
     */
    public int count;

    public boolean checked; // 현재 체크 상태
    /**
     * Both constructors start this as an empty list, so it is never null after construction.
     */
    public ArrayList<Integer> selectedIndices;

    /**
     * Creates a new SelectableItem with the specified data, view type, and label. The item is
     * initially not checked and the collection of selected indices is initialized to empty.
     */
    public SelectableItem(T data, int type, String label) {
        this.data = data;
        this.itemType = type;
        this.label = label;
        checked = false;
        selectedIndices = new ArrayList<Integer>();
        count = 0;
    }

    /**
     * Creates a new SelectableItem with the specified data, view type, label, and count. The item is
     * initially not checked and the collection of selected indices is initialized to empty.
     */
    public SelectableItem(T data, int type, String label, int count) {
        this.data = data;
        this.itemType = type;
        this.label = label;
        checked = false;
        selectedIndices = new ArrayList<Integer>();
        this.count = count;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
