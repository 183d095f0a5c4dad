/*
 * Holds one mask read from the webservice's JSON, which Gson fills field by field using the field
 * names. It can travel between Android components as a Parcel. The private constructor reads back
 * exactly the sequence writeToParcel writes: id, terminal id, show time, the admin flag as 0 or 1,
 * then a count followed by each label's text, then a count followed by each button's label and
 * action. Both methods must therefore change together.
 */
package de.eltatra.zeiterfassung.apiv2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen sent by the webservice: text rows (labels) and buttons with their actions.
 */
public class Mask implements Parcelable {
    private int id;
    private int terminalId;
    private int showTime;
    private boolean admin;
    private List<Label> labels;
    private List<Button> buttons;

    /**
     * Reads in the same order writeToParcel writes; any difference shifts every later value.
     */
    private Mask(Parcel in) {
        id = in.readInt();
        terminalId = in.readInt();
        showTime = in.readInt();
        admin = in.readInt() != 0;
        labels = new ArrayList<>();
        // The count written before the entries bounds the loop, and a count of 0 leaves the list
        // empty.
        for (int n = in.readInt(); n > 0; n--)
            labels.add(new Label(in.readString()));
        buttons = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--)
            buttons.add(new Button(in.readString(), in.readInt()));
    }

    /**
     * Parcelable needs this static field to rebuild a Mask from a parcel or to make typed arrays.
     */
    public static final Creator<Mask> CREATOR = new Creator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            return new Mask(in);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(terminalId);
        dest.writeInt(showTime);
        dest.writeInt(admin ? 1 : 0);
        dest.writeInt(labels.size());
        for (Label l : labels)
            dest.writeString(l.getLabel());
        dest.writeInt(buttons.size());
        for (Button b : buttons) {
            dest.writeString(b.getLabel());
            dest.writeInt(b.getAction());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public int getShowTime() {
        return showTime;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Label> getLabels() {
        return labels;
    }

    public List<Button> getButtons() {
        return buttons;
    }
}
