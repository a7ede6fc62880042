/*
 * Holds one compiled record for the processing list: barcode, finish position and timestamp
 * strings, plus the selected flag and row id. Processing.populateListView builds these from
 * processingTable rows.
 */
package com.bramevan.parkrunutilities;

public class ProcessingBarcode {
    private String position;
    private String barcode;
    private String note;
    private String timeStamp;
    private int selected;
    private int id;




    /**
     * The arguments take the barcode first and the position second, the reverse of the field
     * order; populateListView passes them in that order.
     */
    public ProcessingBarcode(String barcode, String position, String timeStamp,int selected, int id) {

        this.position = position;
        this.barcode = barcode;
        this.timeStamp = timeStamp;
        this.selected = selected;
        this.id = id;
    }

    public String getPosition() {

        return position;

    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * note is not set by the constructor or by any setter shown, so this returns null.
     */
    public String getNote() {

        return note;

    }

    public String getTimeStamp() {

        return timeStamp;

    }
    public int getSelected() {

        return selected;

    }
    public int getId() {

        return id;

    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
    public void setPosition(String position) {
        this.position = position;
    }
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
