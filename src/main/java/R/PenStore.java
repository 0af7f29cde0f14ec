/*
 * Keeps one process-wide PenStore with five Pen objects and the index of the selected pen, and
 * stores them as JSON in pen_data.json under the app's external files directory. Whichever of
 * getInstance or getInstanceFrom runs first decides how the single instance is built. The
 * no-argument path always uses the defaults, while the Context path loads the saved file when it
 * exists. save writes exactly the keys the loading constructor reads, so the two must change
 * together.
 */
package R;

import android.content.Context;
import android.graphics.Color;
import android.util.JsonWriter;

import app.storage.AppStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenStore {
    /**
     * Created lazily by the first getInstance or getInstanceFrom call. Later calls return it
     * unchanged, so a Context passed after that point has no effect.
     */
    private static PenStore instance;
    private final String fileName = "pen_data.json";
    private int currentPen = 0;
    private Pen[] pens = new Pen[5];

    public static PenStore getInstance() {
        if (instance == null) {
            instance = new PenStore();
        }
        return instance;
    }
    private PenStore() {
        initPens();
    }
    /**
     * Field initializers run before any constructor body whatever their position in the class, so
     * this is already set when initPens is called. Each pen's stroke is indexed by its slot: pen 0
     * gets 11.087, pen 1 gets 55.4348, and pens 2 to 4 get 221.7391. The array needs at least as
     * many entries as pens.
     */
    private final float[] strokeWidths = new float[]{11.087f, 55.4348f, 221.7391f, 221.7391f, 221.7391f};
    private void initPens() {
        for (int i = 0; i < pens.length; ++i) {
            pens[i] = new Pen();
            pens[i].setStroke(strokeWidths[i]);
            // Pen 3 alone gets swatch position 33 and its own current color. Its palette stays the
            // Pen default, and that color is not one of the eight palette entries.
            if (i != 3) pens[i].setSwatchPos(1);
            else {
                pens[i].setSwatchPos(33);
                pens[i].setCurrentColor(Color.argb(0xff, 0xff, 0xde, 0x00));
            }
        }
    }

    public static PenStore getInstanceFrom(Context context) {
        if (instance == null) instance = new PenStore(context);
        return instance;
    }

    private PenStore(Context context) {
        //if file exists, else init
        File dir = context.getExternalFilesDir(null);
        File dataFile = new File(dir, fileName);
        // If the file is missing, or reading or parsing throws IOException or JSONException,
        // initPens rebuilds all five pens from defaults. currentPen keeps any value already read
        // from the file before the failure.
        if (dataFile.exists()) {
            try {
                JSONObject jsonData = readJson(dataFile);
                currentPen = jsonData.getInt("CurrentPen");
                JSONArray pensArray = jsonData.getJSONArray("PenDataAry");
                int penCount = pensArray.length();
                //read json objects and create pens
                for (int i = 0; i < penCount; ++i) {
                    JSONObject pen = pensArray.getJSONObject(i);
                    pens[i] = new Pen();
                    pens[i].setStroke((float) pen.getDouble("Stroke"));
                    pens[i].setOpacity((float) pen.getDouble("Opacity"));
                    pens[i].setCurrentColor(pen.getInt("CurrentColor"));
                    pens[i].setSwatchPos(pen.getInt("SwatchPos"));
                    pens[i].setHsbPos(pen.getInt("HsbPos"));
                    pens[i].setTab(pen.getInt("Tab"));
                    //read color data from pen
                    ColorEntry[] ce = pens[i].getColors();
                    JSONArray arry = pen.getJSONArray("ColorData");
                    int colorCount = arry.length();
                    for (int j = 0; j < colorCount; ++j) {
                        JSONObject colorEntry = arry.getJSONObject(j);
                        int color = colorEntry.getInt("Color");
                        // The values are read as doubles and narrowed to float, matching the float
                        // values that save writes.
                        float h = (float) colorEntry.getDouble("H"), s = (float) colorEntry.getDouble("S"), b = (float) colorEntry.getDouble("B");
                        float[] hsb = new float[]{h, s, b};
                        ce[j] = new ColorEntry(color, hsb);
                    }
                    //set color data
                    pens[i].setColors(ce);
                }
            } catch (IOException | JSONException e) {
                initPens();
            }
        } else {
            initPens();
        }
    }

    /**
     * Reads the whole file into one string, joining lines without newline characters, then parses
     * it as a single JSON object. The finally block closes the reader even when parsing throws.
     */
    private JSONObject readJson(File file) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            String output = "";
            while ((line = reader.readLine()) != null) {
                output += line;
            }
            JSONObject jsonObj = new JSONObject(output);
            return jsonObj;
        } finally {
            reader.close();
        }
    }

    public int getCurrentPen() {
        return currentPen;
    }
    /**
     * There is no bounds check, so valid indexes are 0 to 4.
     */
    public Pen getPen(int i) { return pens[i]; }

    /**
     * Overwrites the file with {"CurrentPen", "PenDataAry":[{Stroke, Opacity, CurrentColor,
     * SwatchPos, HsbPos, Tab, "ColorData":[{Color, H, S, B}, ...]}, ...]}. An IOException is
     * printed and swallowed, so the caller gets no sign of failure. A partly written file then
     * fails to parse on the next load, and the constructor falls back to defaults.
     */
    public void save(Context context) {
        File dir = context.getExternalFilesDir(null);
        File dataFile = new File(dir, fileName);
        Writer writer = null;
        JsonWriter jwriter = null;
        try {
            writer = new FileWriter(dataFile);
            jwriter = new JsonWriter(writer);
            jwriter.beginObject();
            jwriter.name("CurrentPen").value(currentPen);
            jwriter.name("PenDataAry"); jwriter.beginArray();
            //add each pen
            for (Pen pen : pens) {
                jwriter.beginObject();
                jwriter.name("Stroke").value(pen.getStroke());
                jwriter.name("Opacity").value(pen.getOpacity());
                jwriter.name("CurrentColor").value(pen.getCurrentColor());
                jwriter.name("SwatchPos").value(pen.getSwatchPos());
                jwriter.name("HsbPos").value(pen.getHsbPos());
                jwriter.name("Tab").value(pen.getTab());
                ColorEntry[] ce = pen.getColors();
                jwriter.name("ColorData"); jwriter.beginArray();
                //add each color
                for (ColorEntry c : ce) {
                    jwriter.beginObject();
                    float[] hsb = c.getHsb();
                    jwriter.name("Color").value(c.getColor());
                    jwriter.name("H").value(hsb[0]);
                    jwriter.name("S").value(hsb[1]);
                    jwriter.name("B").value(hsb[2]);
                    jwriter.endObject();
                }
                jwriter.endArray();
                jwriter.endObject();
            }
            jwriter.endArray();
            jwriter.endObject();
            // On success both writers are flushed and closed here. The finally block also passes
            // them to AppStorage.closeQuietly, which covers the path where an exception skipped
            // these lines.
            jwriter.flush();
            writer.flush();
            jwriter.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppStorage.closeQuietly(jwriter);
            AppStorage.closeQuietly(writer);
        }
    }

    /**
     * The new index is held only in memory until save writes it out.
     */
    public void setCurrentPen(int currentPen) {
        this.currentPen = currentPen;
    }
}
