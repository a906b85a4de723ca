// Stand-in for an ad network's banner: the code names no network, so this plain grey bar marked
// "AD" takes the banner's place. It starts hidden; the host shows and hides it.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class BannerView extends TextView {
    public BannerView(final Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setMinHeight(50);
        setVisibility(View.GONE);
    }
}
