/*
 * Estimates device orientation as azimuth, pitch and roll in radians by fusing two sources.
 * Accelerometer plus magnetometer samples give an absolute orientation through SensorManager,
 * while gyroscope samples are integrated as small rotations into fusedMatrix. After start(), a
 * timer blends the two every 30 ms with weights of 0.98 gyro and 0.02 accel/mag. It writes the
 * blend back as the new gyro state to cancel drift and reports to the OrientationListener.
 * processGyro and the timer task share fusedMatrix and fusedOrientation under the instance lock.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

class SensorOrientation implements SensorEventListener {

    /**
     * Gyro-integrated angles, refreshed from fusedMatrix on each gyro sample and overwritten by
     * each timer blend.
     */
    private final float[] fusedOrientation = new float[3];
    private Timer timer;
    private final float[] magnetic = new float[3]; // magnetic vector

    private final float[] gravity = new float[3]; // gravity vector

    private final float[] orientation = new float[3]; // orientation from gravity and magnetic field
    private final float[] rotationMatrix = new float[9]; // rotation matrix from gravity and magnetic field
    private OrientationListener orientationListener;
    /**
     * Converts nanosecond sensor timestamps to seconds: a gap of 20,000,000 ns gives 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    private final float[] gyro = new float[3]; // gyroscope vector

    /**
     * Timestamp of the previous gyro sample; 0 means no sample has been seen yet.
     */
    private long lastTimestamp;

    public SensorOrientation(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
        // The gyro state starts at zero angles and fusedMatrix at the identity, so the first gyro
        // sample seeds it with the accel/mag matrix unchanged.
        this.fusedOrientation[0] = 0;
        this.fusedOrientation[1] = 0;
        this.fusedOrientation[2] = 0;
        fusedMatrix[0] = 1;
        fusedMatrix[1] = 0;
        fusedMatrix[2] = 0;
        fusedMatrix[3] = 0;
        fusedMatrix[4] = 1;
        fusedMatrix[5] = 0;
        fusedMatrix[6] = 0;
        fusedMatrix[7] = 0;
        fusedMatrix[8] = 1;
    }

    /**
     * Row-major 3x3 rotation built up from gyro deltas; each update assigns a new array rather
     * than changing one in place.
     */
    private float[] fusedMatrix = new float[9];

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Only magnetometer accuracy is forwarded, narrowed to short; accuracy changes of other
        // sensors are ignored.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracyListener != null) {
            accuracyListener.onAccuracy((short) accuracy);
        }

    }

    public void onSensorChanged(SensorEvent event) {
        // Magnetic samples are only stored; the accel/mag angles are recomputed on accelerometer
        // samples using the last stored magnetic vector. Other sensor types are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetic, 0, 3);
                break;

            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                updateFromAccelMag();
                break;
            case Sensor.TYPE_GYROSCOPE:
                processGyro(event);
                break;
        }

    }

    /**
     * When SensorManager cannot build a rotation matrix it returns false, for example near free
     * fall, and orientation then keeps its previous values.
     */
    private void updateFromAccelMag() {

        float R[] = rotationMatrix;
        // Passing null skips computing the inclination matrix.
        float I[] = null;

        // Get the rotation matrix. It is a rotation from the device
        // coordinate system to the world coordinate system.
        if (SensorManager.getRotationMatrix(R, I, gravity, magnetic)) {

            // Express the updated rotation matrix as three orientation angles.
            SensorManager.getOrientation(R, orientation);
        }

    }

    /**
     * Returns the live array itself, so the timer task's copy into the result changes the gyro
     * state directly.
     */
    private float[] getFusedOrientation() {

        return fusedOrientation;
    }
    /**
     * Result of the most recent blend, reused by every timer run.
     */
    private final float[] predicted = new float[3];
    /**
     * Angular speed in rad/s below which the gyro axis is left unnormalized.
     */
    private final float EPSILON = 0.000000001f;
    /**
     * True until the first gyro sample has seeded fusedMatrix from the accel/mag angles.
     */
    private boolean initialized = true;

    public void start() {
        // periodically fuse the orientations
        timer = new Timer();
        // The first fusion runs 1000 ms after start and then every 30 ms on the timer's own
        // thread.
        timer.scheduleAtFixedRate(new FusionTask(), 1000, 30);

    }

    public void stop() {
        // Does nothing if start was never called; start builds a fresh Timer, so it can be called
        // again after stop.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Synchronized with FusionTask so the timer's overwrite of fusedMatrix cannot interleave with
     * this multiply-and-extract sequence.
     */
    private synchronized void processGyro(SensorEvent event) {
        // This timestep's delta rotation to be multiplied by the current rotation
        // after computing it from the gyro sample data.
        if (orientation == null) {
            return;
        }
        if (initialized) {
            float[] oldMat = eulerToMatrix(orientation);
            float[] matrixValues;
            matrixValues = new float[3];
            SensorManager.getOrientation(oldMat, matrixValues);
            // Get the rotation matrix from the nominal orientation
            fusedMatrix = multiplyMatrices(fusedMatrix, oldMat);
            initialized = false;
        }

        float[] deltaVector = new float[4];
        if (lastTimestamp != 0) {
            // Example: samples 20,000,000 ns apart give dT = 0.02 s, and dT/2 is passed on as the
            // half-angle factor.
            final float dT = (event.timestamp - lastTimestamp) * NS2S;
            System.arraycopy(event.values, 0, gyro, 0, 3);
            axisAngleToQuaternion(gyro, deltaVector, dT / 2.0f);
        }

        // Remember the timestamp for the next sample
        lastTimestamp = event.timestamp;

        float[] deltaMatrix = new float[9];

        // deltaVector is in the rotation-vector layout x, y, z, w that getRotationMatrixFromVector
        // accepts.
        SensorManager.getRotationMatrixFromVector(deltaMatrix, deltaVector);
        fusedMatrix = multiplyMatrices(fusedMatrix, deltaMatrix);
        SensorManager.getOrientation(fusedMatrix, fusedOrientation);
    }

    /**
     * Builds a unit quaternion for a rotation about the gyro axis by |omega| * 2f, since f is half
     * the time step. The axis part is sin(theta/2) times the unit axis and w is cos(theta/2).
     * Example: |omega| = 1 rad/s and f = 0.01 give theta/2 = 0.01, so the axis is scaled by about
     * 0.01 and w is about 0.99995. Below EPSILON the axis stays zero, which gives the identity
     * rotation.
     */
    private void axisAngleToQuaternion(float[] gyro, float[] deltaVector, float f) {
        final float[] normValues = new float[3];

        // Calculate the angular speed of the sample
        final float omegaMagnitude = (float) Math.sqrt(gyro[0] * gyro[0] + gyro[1] * gyro[1] + gyro[2] * gyro[2]);

        // Normalize the rotation vector if it's big enough to get the axis
        if (omegaMagnitude > EPSILON) {
            normValues[0] = gyro[0] / omegaMagnitude;
            normValues[1] = gyro[1] / omegaMagnitude;
            normValues[2] = gyro[2] / omegaMagnitude;
        }

        // Integrate around this axis with the angular speed by the timestep
        // in order to get a delta rotation from this sample over the timestep
        // We will convert this axis-angle representation of the delta rotation
        // into a quaternion before turning it into the rotation matrix.
        final double thetaOverTwo = omegaMagnitude * f;
        final float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        final float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        deltaVector[0] = sinThetaOverTwo * normValues[0];
        deltaVector[1] = sinThetaOverTwo * normValues[1];
        deltaVector[2] = sinThetaOverTwo * normValues[2];
        deltaVector[3] = cosThetaOverTwo;
    }

    private class FusionTask extends TimerTask {

        @Override
        public void run() {
            // Locks the outer instance, the same lock processGyro holds.
            synchronized (SensorOrientation.this) {
            float[] gyroOrientation = getFusedOrientation();
            // If the two readings sit on opposite sides of the +/-pi wrap, the negative one is
            // shifted by 2pi before blending so the result is not pulled toward 0, and a result
            // above pi is wrapped back. Example: gyro -3.0 and accel/mag 3.0 give 0.98 * 3.2832 +
            // 0.02 * 3.0 = 3.2775, which exceeds pi and becomes about -3.0057.
            if (gyroOrientation[0] < -0.5f * Math.PI && orientation[0] > 0) {
                predicted[0] = (float) (0.98f * (gyroOrientation[0] + 2f * Math.PI) + (1 - 0.98f) * orientation[0]);
                predicted[0] -= (predicted[0] > Math.PI) ? 2 * Math.PI : 0;
            } else if (orientation[0] < -0.5f * Math.PI && gyroOrientation[0] > 0) {
                predicted[0] = (float) (0.98f * gyroOrientation[0] + (1 - 0.98f) * (orientation[0] + 2f * Math.PI));
                predicted[0] -= (predicted[0] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                // Without a wrap the plain weighted sum is used: gyro 1.0 and accel/mag 0.5 give
                // 0.98 + 0.01 = 0.99.
                predicted[0] = 0.98f * gyroOrientation[0] + (1 - 0.98f) * orientation[0];
            }

            // Pitch and roll go through the same wrap-aware blend as azimuth.
            if (gyroOrientation[1] < -0.5f * Math.PI && orientation[1] > 0) {
                predicted[1] = (float) (0.98f * (gyroOrientation[1] + 2f * Math.PI) + (1 - 0.98f) * orientation[1]);
                predicted[1] -= (predicted[1] > Math.PI) ? 2 * Math.PI : 0;
            } else if (orientation[1] < -0.5f * Math.PI && gyroOrientation[1] > 0) {
                predicted[1] = (float) (0.98f * gyroOrientation[1] + (1 - 0.98f) * (orientation[1] + 2f * Math.PI));
                predicted[1] -= (predicted[1] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                predicted[1] = 0.98f * gyroOrientation[1] + (1 - 0.98f) * orientation[1];
            }

            if (gyroOrientation[2] < -0.5f * Math.PI && orientation[2] > 0) {
                predicted[2] = (float) (0.98f * (gyroOrientation[2] + 2f * Math.PI) + (1 - 0.98f) * orientation[2]);
                predicted[2] -= (predicted[2] > Math.PI) ? 2 * Math.PI : 0;
            } else if (orientation[2] < -0.5f * Math.PI && gyroOrientation[2] > 0) {
                predicted[2] = (float) (0.98f * gyroOrientation[2] + (1 - 0.98f) * (orientation[2] + 2f * Math.PI));
                predicted[2] -= (predicted[2] > Math.PI) ? 2 * Math.PI : 0;
            } else {
                predicted[2] = 0.98f * gyroOrientation[2] + (1 - 0.98f) * orientation[2];
            }

            // overwrite gyro matrix and orientation with fused orientation
            // to compensate gyro drift
            fusedMatrix = eulerToMatrix(predicted);
            // gyroOrientation is fusedOrientation itself, so this resets the gyro angles to the
            // blend for the next gyro sample.
            System.arraycopy(predicted, 0, gyroOrientation, 0, 3);
            if (orientationListener != null) {
                // The listener receives the internal arrays, not copies, and runs on the timer
                // thread while the lock is held.
                orientationListener.onOrientation(orientation, gyroOrientation, predicted);
            }
            }
        }
    }

    /**
     * Takes angles in getOrientation order (azimuth, pitch, roll) and returns the row-major
     * product Z * (X * Y). Angles (0, 0, 0) give the identity.
     */
    private float[] eulerToMatrix(float[] euler) {

        float[] xMatrix = new float[9];
        float[] yMatrix = new float[9];
        float[] zMatrix = new float[9];

        // pitch
        float sinx = (float) Math.sin(euler[1]);
        float cosx = (float) Math.cos(euler[1]);
        // roll
        float siny = (float) Math.sin(euler[2]);
        float cosy = (float) Math.cos(euler[2]);
        // azimuth
        float sinz = (float) Math.sin(euler[0]);
        float cosz = (float) Math.cos(euler[0]);

        // rotation about x-axis (pitch)
        xMatrix[0] = 1.0f;
        xMatrix[1] = 0.0f;
        xMatrix[2] = 0.0f;
        xMatrix[3] = 0.0f;
        xMatrix[4] = cosx;
        xMatrix[5] = sinx;
        xMatrix[6] = 0.0f;
        xMatrix[7] = -sinx;
        xMatrix[8] = cosx;

        // rotation about y-axis (roll)
        yMatrix[0] = cosy;
        yMatrix[1] = 0.0f;
        yMatrix[2] = siny;
        yMatrix[3] = 0.0f;
        yMatrix[4] = 1.0f;
        yMatrix[5] = 0.0f;
        yMatrix[6] = -siny;
        yMatrix[7] = 0.0f;
        yMatrix[8] = cosy;

        // rotation about z-axis (azimuth)
        zMatrix[0] = cosz;
        zMatrix[1] = sinz;
        zMatrix[2] = 0.0f;
        zMatrix[3] = -sinz;
        zMatrix[4] = cosz;
        zMatrix[5] = 0.0f;
        zMatrix[6] = 0.0f;
        zMatrix[7] = 0.0f;
        zMatrix[8] = 1.0f;

        // rotation order is y, x, z (roll, pitch, azimuth)
        float[] resultMatrix = multiplyMatrices(xMatrix, yMatrix);
        resultMatrix = multiplyMatrices(zMatrix, resultMatrix);
        return resultMatrix;
    }

    /**
     * Row-major 3x3 product a * b, written into a new array; neither input is changed.
     */
    private float[] multiplyMatrices(float[] aMatrix, float[] bMatrix) {
        return new float[]{
                aMatrix[0] * bMatrix[0] + aMatrix[1] * bMatrix[3] + aMatrix[2] * bMatrix[6],
                aMatrix[0] * bMatrix[1] + aMatrix[1] * bMatrix[4] + aMatrix[2] * bMatrix[7],
                aMatrix[0] * bMatrix[2] + aMatrix[1] * bMatrix[5] + aMatrix[2] * bMatrix[8],
                aMatrix[3] * bMatrix[0] + aMatrix[4] * bMatrix[3] + aMatrix[5] * bMatrix[6],
                aMatrix[3] * bMatrix[1] + aMatrix[4] * bMatrix[4] + aMatrix[5] * bMatrix[7],
                aMatrix[3] * bMatrix[2] + aMatrix[4] * bMatrix[5] + aMatrix[5] * bMatrix[8],
                aMatrix[6] * bMatrix[0] + aMatrix[7] * bMatrix[3] + aMatrix[8] * bMatrix[6],
                aMatrix[6] * bMatrix[1] + aMatrix[7] * bMatrix[4] + aMatrix[8] * bMatrix[7],
                aMatrix[6] * bMatrix[2] + aMatrix[7] * bMatrix[5] + aMatrix[8] * bMatrix[8]
        };
    }

    /**
     * Null until set; onAccuracyChanged checks for null before calling it.
     */
    private AccuracyListener accuracyListener;

    public interface AccuracyListener {

        void onAccuracy(short accuracy);
    }

    public void setAccuracyListener(AccuracyListener accuracyListener) {
        this.accuracyListener = accuracyListener;
    }

    public interface OrientationListener {

        /**
         * Receives the accel/mag angles, then the gyro angles after the blend has been copied into
         * them, then the blended angles.
         */
        void onOrientation(float[] estimated, float[] predicted, float[] corrected);
    }
}
