/*
 * Mutable record for one stored scan: its barcode text, finish position, note, an int selection
 * flag, a row id, and an int that getEdit and setEdit expose as the edit/expanded state. Note and
 * id have no setters.
 */
package com.bramevan.parkrunutilities;

public class Barcode {

    private String position;
    private String barcode;
    private String note;
    private int selected;
    private int id;
    private int editableExpanded;

    /**
     * Arguments come barcode first, then position, which is the reverse of the field order, so
     * callers must pass them in this order.
     */
    public Barcode(String barcode, String position, String note, int selected, int id, int editableExpanded) {
        this.position = position;
        this.barcode = barcode;
        this.note = note;
        this.selected = selected;
        this.id = id;
        this.editableExpanded = editableExpanded;
    }

    public String getPosition() {
        return position;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getNote() {
        return note;
    }

    public int getSelected() {
        return selected;
    }

    public int getId() {
        return id;
    }

    public int getEdit() { return editableExpanded; }

    public void setSelected(int selected) { this.selected = selected; }

    public void setEdit(int editableExpanded) { this.editableExpanded = editableExpanded; }

    public void setPosition(String position) { this.position = position; }

    public void setBarcode(String barcode) { this.barcode = barcode; }
}
