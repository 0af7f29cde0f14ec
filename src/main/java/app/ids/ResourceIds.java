/*
 * Holds resource ids as public static int fields on an abstract class that is not instantiated
 * directly. The first group is literal numbers written into the code, and the second is copied
 * from the generated R string table when the class is initialized. None of the fields is final, so
 * any code can reassign one, and every later reader sees the new value.
 */
package app.ids;

import com.tormelor.edulecture.R;

/**
 * Callers use these fields for their values only; the class itself has no behaviour.
 */
public abstract class ResourceIds {
    /**
     * These ids are fixed literals, not references to R, so a regenerated R does not update them;
     * each must be kept in step with the resources by hand.
     */
    public static int id7f0a0016 = 2131361814;
    public static int id7f0a0017 = 2131361815;
    public static int id7f0a0018 = 2131361816;
    public static int id7f0a0019 = 2131361817;
    public static int id7f0a001a = 2131361818;
    public static int id7f0a0050 = 2131361872;
    public static int id7f0a0053 = 2131361875;
    public static int id7f0a0054 = 2131361876;
    public static int id7f0a007b = 2131361915;
    public static int id7f0a00a6 = 2131361958;
    public static int id7f0a00be= 2131361982;
    public static int id7f0a00bf = 2131361983;
    public static int id7f0a00c0 = 2131361984;
    public static int id7f0a00c1 = 2131361985;
    public static int id7f0a00c2 = 2131361986;
    public static int id7f0a00c3 = 2131361987;
    public static int id7f0a00c4 = 2131361988;
    public static int id7f0a00c5 = 2131361989;
    public static int id7f0a00c7 = 2131361991;
    public static int id7f0a00de = 2131362014;

    /** Named strings of the photo tool, the page view and the downloader, from the generated R. */
    public static int cancel = R.string.cancel;
    public static int cantSave = R.string.cantSave;
    public static int downloadBusyMessage = R.string.downloadBusyMessage;
    public static int downloadBusyTitle = R.string.downloadBusyTitle;
    public static int imageLoadFailed = R.string.imageLoadFailed;
    public static int originFourPointLine1 = R.string.originFourPointLine1;
    public static int originFourPointLine2 = R.string.originFourPointLine2;
    public static int originPointLine1 = R.string.originPointLine1;
    public static int originPointLine2 = R.string.originPointLine2;
    public static int originRectLine1 = R.string.originRectLine1;
    public static int originRectLine2 = R.string.originRectLine2;
    public static int originSetupLine1 = R.string.originSetupLine1;
    public static int originSetupLine2 = R.string.originSetupLine2;
    public static int pasteApply = R.string.pasteApply;
    public static int pasteContinue = R.string.pasteContinue;
    public static int pasteDialogTitle = R.string.pasteDialogTitle;
    public static int pasteSaving = R.string.pasteSaving;
    public static int photoCamera = R.string.photoCamera;
    public static int photoDialogTitle = R.string.photoDialogTitle;
    public static int photoGallery = R.string.photoGallery;
    public static int warning = R.string.warning;
}
