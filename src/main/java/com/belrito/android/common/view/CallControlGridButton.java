/*
 * A compound in-call button that inflates its own icon, title and description views. The setters
 * only store resource ids or flags; nothing changes on screen until update() applies them, so
 * callers set every value first and then call update(). The function code is only stored, for
 * callers to read back through getFunction.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * One in-call button: icon, title and a description (the audio route). The setters keep the
 * values; update() shows them. -1 means none. A toggle button shows its state as selected.
 */
public class CallControlGridButton extends LinearLayout {

    private ImageView icon;
    private TextView title;
    private TextView description;
    /**
     * -1 marks "no value" for each of the three ids until a setter stores one.
     */
    private int iconId = -1;
    private int titleId = -1;
    private int descriptionId = -1;
    private boolean toggle;
    /**
     * The function code, -1 until set; update() never reads it.
     */
    private int function = -1;

    public CallControlGridButton( Context context, AttributeSet attrs ) {
        super( context, attrs );
        setOrientation( VERTICAL );
        setBackgroundResource( R.drawable.call_control_button_bg );
        // Attaching to this layout puts the inflated children inside it, so the lookups below find
        // them.
        LayoutInflater.from( context ).inflate( R.layout.call_control_grid_button, this, true );
        icon = (ImageView) findViewById( R.id.call_control_icon );
        title = (TextView) findViewById( R.id.call_control_title );
        description = (TextView) findViewById( R.id.call_control_description );
    }

    public void setIcon( int drawableId ) {
        iconId = drawableId;
    }

    public void setToggle( boolean toggle ) {
        this.toggle = toggle;
    }

    public void setFunction( int function ) {
        this.function = function;
    }

    public int getFunction() {
        return function;
    }

    public void setTitle( int stringId ) {
        titleId = stringId;
    }

    public void setDescription( int stringId ) {
        descriptionId = stringId;
    }

    /**
     * Example: with iconId -1, titleId set and descriptionId -1, the icon is cleared, the title is
     * shown and the description is taken out of the layout with GONE.
     */
    public void update() {
        if ( iconId == -1 ) {
            icon.setImageDrawable( null );
        } else {
            icon.setImageResource( iconId );
        }
        title.setText( titleId == -1 ? "" : getContext().getString( titleId ) );
        if ( descriptionId == -1 ) {
            description.setVisibility( View.GONE );
        } else {
            description.setText( descriptionId );
            description.setVisibility( View.VISIBLE );
        }
        // Only a toggle keeps a selected state.
        if ( !toggle ) {
            // A toggle's selected state is left to the caller, so update() never undoes it.
            setSelected( false );
        }
    }
}
