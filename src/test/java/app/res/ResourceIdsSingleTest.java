package app.res;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsSingleTest {

    /** The option, pen and open-mode lists hand their row layout to ArrayAdapter, which binds a TextView root. */
    @Test
    public void listRowBindsItsText() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                ResourceIdsSingle.deviceListItem, new String[] {"PG MODEM 611"});
        assertEquals("PG MODEM 611", ((TextView) adapter.getView(0, null, null)).getText().toString());
    }
}
