/*
 * Holds a list row's subscribe button and resubscribe text, looked up once by id when the holder
 * is made. Binding code then reaches both views through the getters without searching the row
 * again.
 */
package app.home2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import wakanimapp.wakanimapp.R;

public class ResubscribeViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout aboButton;
    private TextView resubText;

    public ResubscribeViewHolder(View view) {
        super(view);
        aboButton=view.findViewById(R.id.abo_button);
        resubText=view.findViewById(R.id.text_resub);
    }

    public RelativeLayout getAboButton() {
        return aboButton;
    }

    public TextView getResubText() {
        return resubText;
    }
}
