/*
 * Wraps the android.hardware.Camera calls that open a camera by id, count cameras and read a
 * camera's facing. Each method and field is looked up by reflection, and failures are logged and
 * become null, -1 or false results. A caller creates a CameraInfo22 and passes it with an index to
 * getCameraInfo, so the platform fills the wrapped CameraInfo. The caller then reads its facing
 * with getDirectionOfCameraInfo. isFrontCameraEnable runs that sequence over every camera index.
 */
package jp.co.vellato.android.extension.hardware;

import android.hardware.Camera;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.vellato.android.extension.Logger;

/**
 * Camera API22 Suppoter
 * 
 * 
 */
public class CameraSupport22 {

    /**
     * Holds a Camera.CameraInfo instance created by reflection. info stays null if that class
     * cannot be found or instantiated.
     */
    public class CameraInfo22 {
        /**
         * Created when the wrapper is constructed. The same object is filled by getCameraInfo and
         * read back by getDirectionOfCameraInfo, so one wrapper can be reused for several indices,
         * each call refilling it.
         */
        private Object info = getCameraInfoInstance();

        /**
         * As an inner class it needs an enclosing CameraSupport22, which createCameraInfo22
         * supplies.
         */
        protected CameraInfo22() {
        }

        /**
         * Loads the nested class by its binary name (with $) and calls its no-argument
         * constructor. Any of the three failures is logged and gives null.
         */
        private Object getCameraInfoInstance() {
            try {
                Class<?> camInfoClz = Class.forName("android.hardware.Camera$CameraInfo");
                return camInfoClz.newInstance();
            } catch (ClassNotFoundException e) {
                Logger.e(e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.e(e.getMessage());
            } catch (InstantiationException e) {
                Logger.e(e.getMessage());
            }
            return null;
        }

        private Object getInfo() {
            return this.info;
        }

    }

    /**
     * Compared against CameraInfo.facing; 0 and 1 match the platform's CAMERA_FACING_BACK and
     * CAMERA_FACING_FRONT.
     */
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;
    /**
     * Not final, so it can be reassigned; isFrontCameraEnable reads it on each call as the facing
     * value to look for.
     */
    public static int FRONT_CAMERA = CAMERA_FRONT;

    private static CameraSupport22 cSupport22 = null;

    // コンストラクタ
    private CameraSupport22() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CameraSupport22 getInstance() {
        if (cSupport22 == null) {
            cSupport22 = new CameraSupport22();
        }
        return cSupport22;
    }

    /**
     * The new wrapper's CameraInfo object is created at this moment, not when getCameraInfo is
     * called.
     */
    public CameraInfo22 createCameraInfo22() {
        return new CameraInfo22();
    }

    /**
     * Reads the public int field facing from the wrapped CameraInfo and unboxes it. Access
     * failures are logged and give -1, which matches neither CAMERA_BACK nor CAMERA_FRONT.
     */
    public int getDirectionOfCameraInfo(CameraInfo22 camInfo) {
        Field field = null;
        Class<?> clazz = camInfo.getInfo().getClass();

        try {
            field = clazz.getField("facing");
        } catch (SecurityException e) {
            Logger.e(e.getMessage());
        } catch (NoSuchFieldException e) {
            Logger.e(e.getMessage());
        }

        try {
            return (Integer) field.get(camInfo.getInfo());
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(e.getMessage());
        }
        return -1;
    }

    /**
     * Invokes the static Camera.open(int). The method is synchronized on this instance, so two
     * calls through one object do not run at once. A failed lookup or invoke gives null; an
     * exception thrown by open itself also gives null, without a log entry.
     */
    public synchronized Camera openWithCameraID(int id) {
        Method method = null;

        try {
            method = Camera.class.getMethod("open", Integer.TYPE);
        } catch (SecurityException e) {
            Logger.e(e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Logger.e(e.getMessage());
            return null;
        }

        try {
            return (Camera) method.invoke(null, new Integer(id));
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            return null;
        }

        return null;
    }

    /**
     * -1 marks any failure, so a caller looping from 0 up to this count makes no passes.
     */
    public int getNumberOfCameras() {
        Method method = null;
        try {
            method = Camera.class.getMethod("getNumberOfCameras");
        } catch (SecurityException e) {
            Logger.e(e.getMessage());
            return -1;
        } catch (NoSuchMethodException e) {
            Logger.e(e.getMessage());
            return -1;
        }
        try {
            return (Integer) method.invoke(null);
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage());
            return -1;
        } catch (IllegalAccessException e) {
            Logger.e(e.getMessage());
            return -1;
        } catch (InvocationTargetException e) {
            Logger.e(e.getMessage());
            return -1;
        }
    }

    /**
     * Calls the static Camera.getCameraInfo(int, CameraInfo), which fills the wrapped object in
     * place. The parameter type is taken from info.getClass(), so the wrapped object must exist.
     * true means the invoke returned; false means it failed and was logged.
     */
    public boolean getCameraInfo(int index, CameraInfo22 info22) {

        Object info = info22.getInfo();
        Method method = null;

        try {
            method = Camera.class.getMethod("getCameraInfo", Integer.TYPE, info.getClass());
        } catch (SecurityException e) {
            Logger.e(e.getMessage());
        } catch (NoSuchMethodException e) {
            Logger.e(e.getMessage());
        }

        try {
            method.invoke(null, new Integer(index), info);
            return true;
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.e(e.getMessage());
        }
        return false;
    }

    /**
     * フロントカメラ利用可否
     * 
     * @return
     */
    public static boolean isFrontCameraEnable() {
        int frontCameraType = FRONT_CAMERA;

        int camNums = 0;
        boolean rVal = false;
        CameraSupport22 camsupport = new CameraSupport22();
        CameraInfo22 info = camsupport.createCameraInfo22();

        camNums = camsupport.getNumberOfCameras();
        int i = 0;
        // Stops at the first camera whose facing equals FRONT_CAMERA. Example: two cameras facing
        // 0 and 1; index 0 gives 0, index 1 gives 1, so rVal becomes true and the loop breaks.
        while (i < camNums) {
            camsupport.getCameraInfo(i, info);
            if (camsupport.getDirectionOfCameraInfo(info) == frontCameraType) {
                rVal = true;
                break;
            }
            i++;
        }

        if (rVal) {
            Logger.e("Device support FrontCamer");
        } else {
            Logger.e("Deveice not supported FrontCamera");
        }

        return rVal;
    }

}
