/*
 * Activity that only asks for READ_EXTERNAL_STORAGE. onCreate requests it with request code 0, and
 * once the answer arrives the activity finishes, whether the permission was granted or denied.
 */
package com.elvivan.livewallpaper.setting;

import android.Manifest;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public final class CheckPermission extends AppCompatActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0
        );
    }
}
