/*
 * Checks the device report: it gives the real screen size as "Display: WxH" and reads "GPU:
 * unknown" until GpuInfo.update records a renderer. After that, the GPU line shows the renderer
 * and a version cut down to "OpenGL ES 3.2".
 */
package app.ui.intent;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.display2.DisplayUtils;
import app.util.AppContextHolder;
import gpu.GpuInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void reportNamesTheScreenSizeAndTheGpuOnceGlTookIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppContextHolder.INSTANCE.setContext(ctx);
        int[] size = DisplayUtils.getRealScreenSize(ctx);
        String before = DeviceInfo.getDeviceInfo();
        // The report is passed as the failure message, so a failing check prints the whole report.
        assertTrue(before, before.contains("Display: " + size[0] + "x" + size[1] + "\n"));
        assertTrue(before, before.contains("GPU: unknown\n"));
        GpuInfo.update("Adreno (TM) 640", "OpenGL ES 3.2 V@0502.0");
        assertTrue(DeviceInfo.getDeviceInfo().contains("GPU: Adreno (TM) 640 (OpenGL ES 3.2)\n"));
    }
}
