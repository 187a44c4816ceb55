package app.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapters.TextBindingAdapter;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import callback.BindingClickListener;
import ui.AlertDialogFragment;
import ui.ViewBindingAdapter;

/**
 * Binds seven variables held in DetailBinding fields to a row layout of text views, image views,
 * buttons and a divider, and sends three click ids to the statusInfo object's positive, negative
 * and neutral handlers. Each setter writes its field, sets its own bit in mDirtyFlags under the
 * lock, notifies the property id and requests a rebind. executeBindings reads and resets the
 * flags, then updates only the views whose bit (or the full-rebind bit 0x80) is set. Because
 * statusInfo is read at click time, its bit 0x4 triggers no view update.
 */
public class ItemDetailBinding extends DetailBinding implements BindingClickListener.Callback {

    private static final int CALLBACK_01 = 1;
    private static final int CALLBACK_02 = 2;
    private static final int CALLBACK_03 = 3;
    private static final SparseIntArray sViewsWithIds;

    static {
        // A null table means mapBindings locates all nine views by their binding tags instead of
        // by view id.
        sViewsWithIds = null;
    }

    private final RelativeLayout root;
    private final TextView titleText2;
    private final TextView subtitleText2;
    private final View divider;
    private final TextView actionText;
    private final View.OnClickListener mainClickListener;
    private final View.OnClickListener actionClickListener;
    private final View.OnClickListener secondaryClickListener;
    /**
     * Starts at -1 so that everything is dirty until markAllDirty in the constructor sets 0x80.
     */
    private long mDirtyFlags = -1;

    public void markAllDirty() {
        synchronized(this) {
            // 128 is 0x80, and every mask in executeBindings includes it, so one full pass updates
            // all views and attaches all listeners.
            mDirtyFlags = 128;
        }
        requestRebind();
    }

    @Override
    public void setTitle(String title) {
        // setTitle writes linkText, not a title field. Its bit 0x8 drives actionText through the
        // 0x88 branches.
        super.linkText = title;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Bit 0x2 drives subtitleText2 through the 0x82 branches.
        super.subtitleText = subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setName(String name) {
        // setName writes descriptionText. Bit 0x1 feeds imageStart through the 0x81 branches.
        super.descriptionText = name;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setFlag(Boolean flag) {
        // Bit 0x20 controls buttonSecondary and divider through the 0xa0 branches. A null value
        // counts as false there.
        super.flag = flag;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setStatusInfo(AlertDialogFragment statusInfo) {
        // Bit 0x4 appears in no mask. The new object is used only when onClick next reads
        // super.statusInfo.
        super.statusInfo = statusInfo;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setDescription(String description) {
        // setDescription writes titleText. Bit 0x10 feeds titleText2 through the 0x90 branches.
        super.titleText = description;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setLink(String link) {
        // setLink writes nameText. Bit 0x40 only toggles imageEnd's visibility through the 0xc0
        // branches; no text is set from it.
        super.nameText = link;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final void onClick(int callbackId, View sourceView) {
        // CALLBACK_01 comes from actionText, CALLBACK_02 from buttonSecondary and CALLBACK_03 from
        // buttonPrimary. An unknown id or a null statusInfo does nothing.
        switch(callbackId) {
            case CALLBACK_01: {
                final AlertDialogFragment statusInfo = super.statusInfo;
                if (statusInfo != null) {
                    statusInfo.onPositiveClick();
                }
                break;
            }
            case CALLBACK_02: {
                final AlertDialogFragment statusInfo = super.statusInfo;
                if (statusInfo != null) {
                    statusInfo.onNegativeClick();
                }
                break;
            }
            case CALLBACK_03: {
                final AlertDialogFragment statusInfo = super.statusInfo;
                if (statusInfo != null) {
                    statusInfo.onNeutralClick();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The fields are read once into locals, so every view in this pass sees the same values
        // even if a setter runs meanwhile.
        final String descriptionText = super.descriptionText;
        final String subtitleText = super.subtitleText;
        final String linkText = super.linkText;
        final String titleText = super.titleText;
        final Boolean flag = super.flag;
        final String nameText = super.nameText;

        // The false defaults are never applied to a view unless the matching branch below has
        // computed the value, so views whose bits are clear are left as they are.
        boolean bindingUtilsDescriptionTextEmpty = false;
        boolean bindingUtilsSubtitleTextEmpty = false;
        boolean bindingUtilsLinkTextEmpty = false;
        boolean bindingUtilsTitleTextEmpty = false;
        boolean bindingUtilsFlag = false;
        boolean bindingUtilsFlagInv = false;
        boolean bindingUtilsNameTextEmpty = false;

        // Each low bit marks one changed variable; bit 0x80 marks a full rebind.
        if ((dirtyFlags & 0x81L) != 0) {
            bindingUtilsDescriptionTextEmpty = TextUtils.isEmpty(descriptionText);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            bindingUtilsSubtitleTextEmpty = TextUtils.isEmpty(subtitleText);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            bindingUtilsLinkTextEmpty = TextUtils.isEmpty(linkText);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            bindingUtilsTitleTextEmpty = TextUtils.isEmpty(titleText);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            // safeUnbox maps a null Boolean to false. For example, after setFlag(null) the flags
            // are 0x20, so 0x20 & 0xa0 is not zero, flag becomes false and its inverse true;
            // setGone then gets true for buttonSecondary and setVisible gets false for divider.
            bindingUtilsFlag = ViewDataBinding.safeUnbox(flag);
            bindingUtilsFlagInv = !bindingUtilsFlag;
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            bindingUtilsNameTextEmpty = TextUtils.isEmpty(nameText);
        }
        if ((dirtyFlags & 0x80L) != 0) {
            // Listeners are attached only on a full rebind, because they never change after
            // construction.
            this.buttonPrimary.setOnClickListener(mainClickListener);
            this.buttonSecondary.setOnClickListener(secondaryClickListener);
            this.actionText.setOnClickListener(actionClickListener);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            ViewBindingAdapter.setGone(this.buttonSecondary, bindingUtilsFlagInv);
            ViewBindingAdapter.setVisible(this.divider, bindingUtilsFlag);
        }
        if ((dirtyFlags & 0x81L) != 0) {
            // Text is set first and visibility second; an empty or null descriptionText passes
            // true to setGone.
            TextBindingAdapter.setText(this.imageStart, descriptionText);
            ViewBindingAdapter.setGone(this.imageStart, bindingUtilsDescriptionTextEmpty);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            ViewBindingAdapter.setGone(this.imageEnd, bindingUtilsNameTextEmpty);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            TextBindingAdapter.setText(this.titleText2, titleText);
            ViewBindingAdapter.setGone(this.titleText2, bindingUtilsTitleTextEmpty);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            TextBindingAdapter.setText(this.subtitleText2, subtitleText);
            ViewBindingAdapter.setGone(this.subtitleText2, bindingUtilsSubtitleTextEmpty);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            ViewBindingAdapter.setText(this.actionText, linkText);
            ViewBindingAdapter.setGone(this.actionText, bindingUtilsLinkTextEmpty);
        }
    }

    public ItemDetailBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private ItemDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The four views handed to DetailBinding come from slots 8, 7, 4 and 3. The other slots
        // are root 0, titleText2 1, subtitleText2 2, divider 5 and actionText 6.
        super(bindingComponent, root, 0
            , (Button) bindings[8]
            , (Button) bindings[7]
            , (ImageView) bindings[4]
            , (ImageView) bindings[3]
            );
        this.buttonPrimary.setTag(null);
        this.buttonSecondary.setTag(null);
        this.imageStart.setTag(null);
        this.imageEnd.setTag(null);
        this.root = (RelativeLayout) bindings[0];
        this.root.setTag(null);
        this.titleText2 = (TextView) bindings[1];
        this.titleText2.setTag(null);
        this.subtitleText2 = (TextView) bindings[2];
        this.subtitleText2.setTag(null);
        this.divider = (View) bindings[5];
        this.divider.setTag(null);
        this.actionText = (TextView) bindings[6];
        this.actionText.setTag(null);
        setRootTag(root);
        // listeners
        mainClickListener = new BindingClickListener(this, CALLBACK_03);
        actionClickListener = new BindingClickListener(this, CALLBACK_01);
        secondaryClickListener = new BindingClickListener(this, CALLBACK_02);
        // This is called last so that the rebind it requests sees every view and listener already
        // assigned.
        markAllDirty();
    }

}
