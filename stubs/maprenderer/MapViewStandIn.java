// Stand-in for the offline vector map renderer: a plain view naming the map file it would draw.
package maprenderer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class MapViewStandIn extends TextView {

    public MapViewStandIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapFile(File mapFile) {
        setText(mapFile == null ? "No offline map"
                : "Offline map: " + mapFile + (mapFile.exists() ? "" : " (not downloaded)"));
    }
}
