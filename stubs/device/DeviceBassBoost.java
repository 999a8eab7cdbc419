/*
 * Stand-in for the device's bass boost effect, not a real one: a Robolectric shadow reporting that
 * strength is supported, as it is on phones. The strength the app sets is kept by
 * ShadowAudioEffect and read back from there.
 */
package device;

import android.media.audiofx.BassBoost;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(BassBoost.class)
public class DeviceBassBoost extends ShadowAudioEffect {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED) {
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
        }
        return super.getDefaultParameter(parameter);
    }
}
