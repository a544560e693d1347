/*
 * bundle starts null and has to be assigned before any text can be read.
 */
package o;

import android.os.Bundle;

/** The update's texts and its "download_url". */
public class UpdateUiData {

    public Bundle bundle;

    public UpdateUiData(int unused) {
    }
}
