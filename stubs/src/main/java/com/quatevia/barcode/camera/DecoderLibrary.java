package com.quatevia.barcode.camera;

import android.content.Context;
import android.device.DeviceFiles;
import android.graphics.Color;
import android.view.View;

import com.quatevia.barcode.ImageScanner;
import com.quatevia.barcode.SymbologyData;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the decoder library's camera (not the real one): what the camera does is appended
 * to camera.out in the device folder (see DeviceFiles); the frames it sees are read from camera.in,
 * one a line as "width height file" (the file holding width x height grey bytes). Each frame goes
 * to the image scanner, which, unlicensed, decodes nothing, so the callback is not called here.
 */
public class DecoderLibrary {
    public enum CameraType {FrontFacing, BackFacing}

    public interface DecoderLibraryCallBack {
        void receivedDecodedData(SymbologyData symbologyData);
    }

    private static DecoderLibrary shared;

    private final Context context;
    private CameraType cameraType = CameraType.BackFacing;
    private DecoderLibraryCallBack callback;
    private View preview;

    private DecoderLibrary(Context context) {
        this.context = context;
    }

    public static synchronized DecoderLibrary sharedObject(Context context) {
        if (shared == null) {
            shared = new DecoderLibrary(context.getApplicationContext());
        }
        return shared;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        this.callback = callback;
    }

    /** The open camera's preview (a plain grey view here); a closed camera gives a new one. */
    public View getCameraPreview() {
        if (preview == null) {
            preview = new View(context);
            preview.setBackgroundColor(Color.DKGRAY);
        }
        return preview;
    }

    public void startCameraPreview() {
        DeviceFiles.append("camera.out", "preview on " + cameraType);
    }

    public void stopCameraPreview() {
        DeviceFiles.append("camera.out", "preview off");
    }

    /** Hands the camera's next frame, if any, to the engine. */
    public void startDecoding() {
        DeviceFiles.append("camera.out", "decoding on");
        String frame = DeviceFiles.take("camera.in");
        if (frame == null) {
            return;
        }
        try {
            String[] parts = frame.trim().split(" ", 3);
            byte[] image = Files.readAllBytes(new File(parts[2]).toPath());
            ImageScanner scanner = new ImageScanner();
            int found = scanner.a(image, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            DeviceFiles.append("camera.out", "frame " + parts[2] + " -> " + found);
            if (found == 1 && callback != null) {
                callback.receivedDecodedData(scanner.b());
            }
        } catch (Exception e) {
            DeviceFiles.append("camera.out", "frame unreadable: " + frame);
        }
    }

    public void stopDecoding() {
        DeviceFiles.append("camera.out", "decoding off");
    }

    public void closeCamera() {
        preview = null;
        DeviceFiles.append("camera.out", "camera closed");
    }

    public void switchTorch(boolean on) {
        DeviceFiles.append("camera.out", "torch " + (on ? "on" : "off"));
    }
}
