package cn.com.dormetra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    /** MainActivity finds its first tab by the number 2131493065: the pin must keep it on main_tab_calls. */
    @Test
    public void numericIdInMainActivityResolvesToItsName() {
        assertEquals(2131493065, R.id.main_tab_calls);
        assertEquals("main_tab_calls", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131493065));
    }
}
