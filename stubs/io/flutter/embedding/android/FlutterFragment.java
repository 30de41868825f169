// Stand-in for the Flutter embedding's FlutterFragment: an android.app.Fragment.
package io.flutter.embedding.android;

import android.app.Fragment;

/**
 * Flutter's own FlutterFragment extends androidx's Fragment instead.
 */
public class FlutterFragment extends Fragment {
}
