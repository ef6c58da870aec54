/*
 * Extends the barcode scanner's CaptureActivity with no added or overridden members.
 */
package me.galnelia.users.watanaby.qess;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
