/*
 * Reports a shake when the measured acceleration goes past a fixed threshold in multiples of
 * gravity. Each sensor reading is normalized by Earth gravity, reduced to a vector magnitude and
 * compared against 2.3. Any failure is passed to CrashShieldHandler, and later calls are skipped
 * while it reports this object as crashing.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import handler.ShakeHandler
import kotlin.math.sqrt

class ShakeDetector : SensorEventListener {
    var listener: ShakeListener? = null

    override fun onAccuracyChanged(sensor: Sensor, accuracyVal: Int) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            // A local copy gives one stable value for the null check and the call.
            val listener = listener
            if (listener != null) {
                var x = event.values.get(0)
                var y = event.values.get(1)
                var z = event.values.get(2)
                // acceleration expressed in multiples of g
                x /= SensorManager.GRAVITY_EARTH
                y /= SensorManager.GRAVITY_EARTH
                z /= SensorManager.GRAVITY_EARTH
                // A device at rest measures about 1 g. A reading of (20, 10, 9.81) becomes about
                // (2.04, 1.02, 1.0), with a magnitude of about 2.49, which counts as a shake.
                if (sqrt(z.toDouble() * z + (y.toDouble() * y + x.toDouble() * x)) > 2.3) {
                    (listener as ShakeHandler).onShake()
                }
            }
        } catch (e: Throwable) {
            // This also catches a failed cast when the listener is not a ShakeHandler.
            CrashShieldHandler.handleThrowable(e, this)
        }
    }

    interface ShakeListener {

    }
}
