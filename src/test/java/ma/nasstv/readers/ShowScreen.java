/*
 * The README's start command: starts the stand-in news server, launches MainActivity in
 * Robolectric, waits for the first load and prints what the screen shows. Run by name only.
 */
package ma.nasstv.readers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ShowScreen {
    @Test
    public void show() throws Exception {
        System.out.println(Screen.shown(Screen.launch(true)));
    }
}
