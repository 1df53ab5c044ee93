package cn.com.dormetra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    /** The ids keep the numbers that the first commit's code used: main_tab_calls stays 2131493065. */
    @Test
    public void numericIdInMainActivityResolvesToItsName() {
        assertEquals(2131493065, R.id.main_tab_calls);
        assertEquals("main_tab_calls", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131493065));
    }
}
