/*
 * Saves a PageLayout to a text file and loads it back, one value per line: width, height, then the
 * page rectangle's left, top, right and bottom, then the view rectangle's in the same order.
 * Nothing in the file names a value, so load must read the lines in exactly the order save writes
 * them. Both methods report an I/O failure by printing the stack trace and returning null or false
 * instead of throwing.
 */
package feature;

import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class PageLayoutStore {
    public static PageLayout load(File file) {
        RectF rectF = new RectF();
        RectF rectF2 = new RectF();
        // Try-with-resources closes the reader on the return path and on both catch paths.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            int parseInt = Integer.parseInt(bufferedReader.readLine());
            int parseInt2 = Integer.parseInt(bufferedReader.readLine());
            rectF.left = Float.parseFloat(bufferedReader.readLine());
            rectF.top = Float.parseFloat(bufferedReader.readLine());
            rectF.right = Float.parseFloat(bufferedReader.readLine());
            rectF.bottom = Float.parseFloat(bufferedReader.readLine());
            rectF2.left = Float.parseFloat(bufferedReader.readLine());
            rectF2.top = Float.parseFloat(bufferedReader.readLine());
            rectF2.right = Float.parseFloat(bufferedReader.readLine());
            rectF2.bottom = Float.parseFloat(bufferedReader.readLine());
            // The PageLayout constructor copies both rectangles, so these local RectF objects are
            // not shared with the result.
            return new PageLayout(parseInt, parseInt2, rectF, rectF2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public static boolean save(File file, PageLayout pageLayout) {
        try {
            if (file.exists()) {
                file.delete();
            }
            // A template calibration's folder (omni_dot_template/PG/cal_port, ...) comes with its first save.
            file.getParentFile().mkdirs();
            RectF pageRect = pageLayout.getPageRect();
            RectF viewRect = pageLayout.getViewRect();
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            // Width and height are written as integers for Integer.parseInt. The eight coordinates
            // use Float's string form, which Float.parseFloat reads back.
            bufferedWriter.write(String.valueOf(pageLayout.getWidth()));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(pageLayout.getHeight()));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(pageRect.left));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(pageRect.top));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(pageRect.right));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(pageRect.bottom));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(viewRect.left));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(viewRect.top));
            bufferedWriter.newLine();
            bufferedWriter.write(String.valueOf(viewRect.right));
            bufferedWriter.newLine();
            // The last value gets no trailing newline. That is enough because load reads exactly
            // ten lines.
            bufferedWriter.write(String.valueOf(viewRect.bottom));
            bufferedWriter.flush();
            // Closing the BufferedWriter also closes the FileWriter under it, so this second close
            // has no further effect.
            bufferedWriter.close();
            fileWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
