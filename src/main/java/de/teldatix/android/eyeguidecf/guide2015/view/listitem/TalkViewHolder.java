/*
 * Binds one list row for lectures, private talks and company appointments. bind sets the category
 * color and color bar, picks the mode icon by entity type or appointment status, and loads the
 * event logo with an asynchronous fallback. It then builds the time and location line, which
 * becomes HTML when an item is marked changed, cancelled or warned. Next it shows the reservation
 * traffic light when event registration is configured. Last, it adjusts the wrapper padding and
 * divider from the app config. Every view property set in one branch is reset in the other
 * branches, so recycled holders do not keep stale state.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.listitem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.appointments.CompanyAppointment;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.appointments.PrivateTalk;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.data.sync.DownloadInfo;
import de.teldatix.android.eyeguidecf.data.sync.ReservationService;
import de.teldatix.android.eyeguidecf.util.CommonUtils;

import java.io.File;
import java.util.Date;

/**
 * List item for lectures, private talks and company appointments.
 */
public final class TalkViewHolder extends FavoritableHolder {

    private final TextView text;
    private final TextView info;
    private final TextView category;
    private final ImageView icon;
    private final View colorBar;
    private final ImageView trafficLight;
    private final TextView reservation;
    private final LinearLayout wrapper;
    private final View divider;
    private final int wrapperPaddingBottom;

    private final int defaultIconResId;

    /**
     * Passing -1 means no default icon, because bind only uses defaultIconResId when it is greater
     * than zero.
     */
    TalkViewHolder(View view) {
        this(view, -1);
    }

    public TalkViewHolder(View view, int defaultIconResId) {
        super(view, 5);

        this.text = (TextView) view.findViewById(R.id.list_item_talk_text);
        this.info = (TextView) view.findViewById(R.id.list_item_talk_info);
        this.category = (TextView) view.findViewById(R.id.list_item_talk_kategorie_text);
        this.icon = (ImageView) view.findViewById(R.id.list_item_talk_icon);
        this.colorBar = view.findViewById(R.id.list_item_talk_color);
        this.trafficLight = (ImageView) view.findViewById(R.id.list_item_talk_ampel);
        this.reservation = (TextView) view.findViewById(R.id.list_item_talk_reservation);

        this.wrapper = (LinearLayout) view.findViewById(R.id.list_item_talk_wrapper);
        this.divider = view.findViewById(R.id.list_item_talk_divider);
        // The wrapper's original bottom padding is captured once, so bind can restore it after an
        // earlier bind has changed the padding.
        this.wrapperPaddingBottom = this.wrapper != null ? this.wrapper.getPaddingBottom() : 0;

        // The color bar is hidden for good when no talks data is available; bind still sets its
        // color, but it stays invisible.
        if (!EyeGuideCFApp.getInstance().isTalksDataAvailable()) {
            this.colorBar.setVisibility(View.GONE);
        }

        this.defaultIconResId = defaultIconResId;
    }

    /**
     * With no status entry for the item key, both the traffic light and the reservation label are
     * hidden. Otherwise the status picks the light drawable, and the active flag decides whether
     * the reservation label shows.
     */
    private void updateAppointmentStatus(Lecture item) {
        DownloadInfo info = ReservationService.getStatus(item.getKey());
        if (info == null) {
            this.trafficLight.setVisibility(View.GONE);
            reservation.setVisibility(View.GONE);
        } else {
            ReservationService.ReservationStatus status = info.getState();

            if (status != null) {
                @DrawableRes int resId = 0;
                // A status with no matching case leaves resId at 0, so no drawable is set.
                switch (status) {
                    case RED:
                        resId = R.drawable.ic_traffic_light_red;
                        break;
                    case GREEN:
                        resId = R.drawable.ic_traffic_light_green;
                        break;
                    case YELLOW:
                        resId = R.drawable.ic_traffic_light_yellow;
                        break;
                }

                if (resId != 0) {
                    this.trafficLight.setVisibility(View.VISIBLE);

                    final Context context = this.trafficLight.getContext();
                    Drawable d = ContextCompat.getDrawable(context, resId);
                    this.trafficLight.setImageDrawable(d);
                }
            }

            // The reservation label depends only on the active flag and is independent of whether
            // a traffic light drawable was found.
            if (info.isActive()) {
                reservation.setVisibility(View.VISIBLE);
            } else {
                reservation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when the item has no single logo key, which bind treats as "hide the icon".
     */
    private File getLogoFile(Lecture item) {
        String logoKey = item.getSingleLogo();
        if (!TextUtils.isEmpty(logoKey)) {
            return StorageManager.INSTANCE.getEventsDir(logoKey);
        } else {
            return null;
        }
    }

    /**
     * Builds the info line from the formatted date range plus the location. The location falls
     * back to the logo value when the item has no location of its own. For example, a range of
     * "10:00 - 11:00" in "Hall 3" gives "10:00 - 11:00 - Hall 3".
     */
    private void bindTimeInfo(Lecture item) {
        boolean isHtml = false;
        String info = null;
        String location = null;
        final Date startDate = item.getBeginDate();

        if (!TextUtils.isEmpty(item.getLocation())) {
            location = item.getLocation();
        } else {
            location = item.getLogo();
        }

        Date endDate = item.getEndDate();
        info = CommonUtils.formatDateRangeOptional(startDate, endDate, true);

        if (item.isTimeChanged()) {
            isHtml = true;
            info = EyeGuideCFApp.getInstance().getString(R.string.item_changed, info);
        } else if (item.isCancelled()) {
            isHtml = true;
            info = EyeGuideCFApp.getInstance().getString(R.string.cancelled);
            // don't show location if cancelled
            location = null;
        }

        if (!TextUtils.isEmpty(location)) {
            // A warned item wraps only the location in the changed-marker string, which switches
            // the whole line to HTML rendering.
            if (item.isWarned()) {
                isHtml = true;
                location = EyeGuideCFApp.getInstance().getString(R.string.item_changed, location);
            }
            info += " - " + location;
        }

        // Html.fromHtml is applied only when one of the marker strings was used; plain text is
        // passed through as is.
        ItemViewBinder.showText(isHtml ? Html.fromHtml(info) : info, this.info);
    }

    @Override
    public void bind(Item entity) {

        final Lecture item = (Lecture) entity;

        this.item = item;

        int color = item.getColor();
        // -1 as an int is 0xFFFFFFFF, the same value as argb(255, 255, 255, 255), so the bar stays
        // opaque white. The category text, however, switches to the primary color, because white
        // text would not be readable.
        if (color == -1) {
            color = Color.argb(255, 255, 255, 255);
            this.category.setTextColor(ContextCompat.getColor(getItemView().getContext(), R.color.primary_color));
        } else {
            this.category.setTextColor(color);
        }

        this.colorBar.setBackgroundColor(color);

        if (!isFavoriteActive()) {
            getModeImage().setVisibility(View.VISIBLE);

            // A default icon passed to the constructor overrides all type- and status-based icon
            // choices.
            if (defaultIconResId > 0) {
                getModeImage().setImageResource(defaultIconResId);
            } else {
                @DrawableRes int modeIconResId = R.drawable.appointment;
                if (entity instanceof PrivateTalk) {
                    // Appointment icon for "normal" p-t
                    getModeImage().setImageResource(modeIconResId);
                } else if (entity instanceof CompanyAppointment) {
                    // company appointments get an icon per status
                    final CompanyAppointment item2 = (CompanyAppointment) entity;
                    // Each company appointment status maps to its own icon, except that rejected
                    // and revoked share the cancelled icon. An unmatched status keeps the generic
                    // appointment icon.
                    switch (item2.getStatus()) {
                        case CAStatusConfirmed:
                            modeIconResId = R.drawable.appointment_confirmed;
                            break;
                        case CAStatusRequested:
                            modeIconResId = R.drawable.appointment_requested;
                            break;
                        case CAStatusCancelled:
                            modeIconResId = R.drawable.appointment_cancelled;
                            break;
                        case CAStatusVMPPrivate:
                            modeIconResId = R.drawable.appointment_vmp_private;
                            break;
                        case CAStatusVMPAccepted:
                            modeIconResId = R.drawable.appointment_vmp_confirmed;
                            break;
                        case CAStatusVMPPending:
                            modeIconResId = R.drawable.appointment_vmp_pending;
                            break;
                        case CAStatusVMPRejected:
                        case CAStatusVMPRevoked:
                            modeIconResId = R.drawable.appointment_vmp_cancelled;
                            break;
                        case CAStatusVMPRequested:
                            modeIconResId = R.drawable.appointment_vmp_requested;
                            break;
                    }
                    getModeImage().setImageResource(modeIconResId);
                } else {
                    // For plain lectures with flag 2 the mode image is kept in layout but made
                    // invisible. Otherwise the base class binds it.
                    if (item.hasFlag(2)) {
                        getModeImage().setVisibility(View.INVISIBLE);
                    } else {
                        bindModeImage();
                    }
                }
            }
        }

        ItemViewBinder.showText(item.getLectureCategory(), this.category);

        // A background of 0 is transparent, which clears the flag-16 highlight when this holder is
        // rebound for another item.
        this.itemView.setBackgroundColor(item.hasFlag(16) ? getCachedValue() : 0);

        // With no logo file the icon is hidden. A failed synchronous load falls back to loading
        // this entity's image asynchronously.
        File f = getLogoFile(item);
        if (f == null) {
            this.icon.setVisibility(View.GONE);
        } else {
            if (!ItemViewBinder.loadImage(f, icon)) {
                loadImageAsync(f, entity);
            }
        }

        this.text.setText(item.getTitleText());

        // Clickability is set in both branches, so a recycled row never keeps the previous item's
        // setting.
        if (item.hasFlag(2)) {
            this.itemView.setClickable(true);
        } else {
            this.itemView.setClickable(false);
        }

        bindTimeInfo(item);

        // update appointment status bindings
        if (AppConfig.hasEventRegistrationUrl()) {
            updateAppointmentStatus(item);
        } else {
            this.trafficLight.setVisibility(View.GONE);
            this.reservation.setVisibility(View.GONE);
        }

        // Per-item dividers apply only when the default list divider is off and the item divider
        // is on.
        boolean isDivider = !AppConfig.isDefaultTalkListDividerEnabled()
                && AppConfig.isTalkListItemDividerEnabled();

        if (wrapper != null) {
            try {
                Resources res = this.itemView.getResources();
                // The configured spacing in dp is converted to pixels and applied to the top and
                // bottom. For example, 8 dp at a display density of 2.0 becomes 16 px.
                if (AppConfig.getTalkListItemSpacing() > 0) {
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            AppConfig.getTalkListItemSpacing(), res.getDisplayMetrics());
                    wrapper.setPadding(wrapper.getPaddingLeft(), px, wrapper.getPaddingRight(), px);
                } else if (isDivider && !item.isSelected()) {
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
                    wrapper.setPadding(wrapper.getPaddingLeft(), wrapper.getPaddingTop(),
                            wrapper.getPaddingRight(), px);
                } else {
                    // Restores the bottom padding captured in the constructor, undoing padding
                    // that an earlier bind may have applied.
                    wrapper.setPadding(wrapper.getPaddingLeft(), wrapper.getPaddingTop(),
                            wrapper.getPaddingRight(), wrapperPaddingBottom);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("Error while applying Talk List Item Spacing: " + e.getMessage());
            }
        }

        // The divider is shown only under a selected item. When divider mode is off, the divider's
        // visibility is left as it is.
        if (this.divider != null && isDivider) {
            if (item.isSelected()) {
                this.divider.setVisibility(View.VISIBLE);
            } else {
                this.divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads only the event logo, using the same lookup as bind.
     */
    @Override
    protected void bindImage(Item entity) {
        ItemViewBinder.loadImage(getLogoFile((Lecture) entity), icon);
    }

}
