/*
 * Shows one person's details: createContentView inflates the layout and creates the Handler,
 * loadData resolves the person from the URI and posts name, company line, photo and session rows
 * to that handler, and prepareData then binds the favorite, contact and company views. The calls
 * must run in that order, since loadData needs the views and handler and prepareData needs person
 * and companies. The person field is shared by every step and by the click handlers. Clicks on the
 * contact buttons turn into intents, a maps dialog or a favorite toggle in onClick.
 */
package de.teldatix.android.eyeguidecf.detail;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.cache.base.AbstractItem;
import de.teldatix.android.eyeguidecf.person.loader.PersonItem;
import de.teldatix.android.eyeguidecf.appointments.Lecture;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Company2;
import de.teldatix.android.eyeguidecf.matchmaking.MatchmakingManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.IntentUtils;
import de.teldatix.android.eyeguidecf.util.StringUtils;
import de.teldatix.android.eyeguidecf.util.UriRouter;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows details of a contact
 *
 */
public class PersonDetailsFragment extends DetailFragment implements View.OnClickListener {

  private PersonItem person;
  private List<Company2> companies;
  private LinearLayout sessionsContainer;
  private List<Lecture> sessions;
  private TextView nameView;
  private TextView companyInfoView;
  protected CircleImageView imageView;
  private Button phoneButton;
  private Button mobileButton;
  private Button faxButton;
  private Button webButton;
  private Button mailButton;
  private Button addressButton;
  private Button addContactButton;
  private View infoSeparator;
  private TextView hiddenDetailsView;
  private Handler handler;

  @Override
  public int getContentType() {
    return R.menu.menu_person_fragment;
  }

  @Override
  protected boolean needsPreload() {
    return true;
  }

  @Override
  protected boolean hasDefaultState() {
    return false;
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
    // A missing URI fails view creation, because loadData later reads the person identifier from
    // it.
    if(uri == null) throw new Exception("Invalid uri");
    // Created here so loadData can post view updates to the thread that builds the view.
    handler = new Handler();
    rootView = inflater.inflate(R.layout.fragment_person_details, container, false);
    this.inflater = inflater;
    nameView = (TextView)rootView.findViewById(R.id.person_details_name);
    // The base-class descriptionView is aimed at the same TextView as the name.
    descriptionView = nameView;
    companyInfoView = (TextView)rootView.findViewById(R.id.person_details_company_info);
    infoSeparator = rootView.findViewById(R.id.person_details_info_separator);
    imageView = (CircleImageView)rootView.findViewById(R.id.person_details_image);

    favButton = (Button)rootView.findViewById(R.id.person_details_fav_button);
    webView = (WebView)rootView.findViewById(R.id.person_details_info);

    sessionsContainer = (LinearLayout)rootView.findViewById(R.id.person_details_sessions_container);

    return rootView;
  }

  // Text of the favorite button for the current favorite state (4 and 8 are state codes)
  private int getFavoriteTextRes() {
    switch (person.getRank()) {
    case 4:
      return R.string.fav_complete_text;
    case 8:
      return R.string.fav_delete_text;
    default:
      return R.string.fav_add_text;
    }
  }

  @Override
  protected void prepareData() {
    // The favorite button appears only when person favorites are enabled in the config and the
    // person is visible; otherwise it is removed from the layout.
    if(AppConfig.isPersonFavoritesEnabled() && person.isVisible()) {
      setFavoriteButton(getString(getFavoriteTextRes()), person, this);
    } else {
      favButton.setVisibility(View.GONE);
    }

    webButton = bindButton(person.getWeb(),R.id.person_details_web,this);
    addressButton = bindButton(person.getAddressBlock(),R.id.person_details_addressbt,this);
    // Passes null instead of a label when the person lacks a name and contact data.
    addContactButton = bindButton(person.hasNameAndContact() ? getString(R.string.save_details_text):null,R.id.person_details_add_contact,this);

    phoneButton = bindButton(person.getPhone(),R.id.person_details_phone,this);
    mobileButton = bindButton(person.getMobile(),R.id.person_details_mobile,this);
    faxButton = bindButton(person.getFax(),R.id.person_details_fax,this);
    mailButton = bindButton(person.getEmail(),R.id.person_details_mail,this);

    hiddenDetailsView = (TextView)rootView.findViewById(R.id.person_details_hidden_details_info);

    // Contact data is withheld only when hiding is configured and neither the VMP setup is done
    // nor matchmaking is enabled; then the four contact buttons are hidden.
    if(AppConfig.isPersonHideContactDataEnabled()&&!SyncManager.getInstance().isVmpSetupDone()&&!MatchmakingManager.isMatchmakingEnabled()){
      hideView(phoneButton);
      hideView(mobileButton);
      hideView(faxButton);
      hideView(mailButton);

      // The hint is shown only if there is something hidden: with just an email set, the email is
      // non-empty, so the hint becomes visible.
      if(StringUtils.isNullOrEmpty(person.getPhone())&&StringUtils.isNullOrEmpty(person.getMobile())&&StringUtils.isNullOrEmpty(person.getFax())&&StringUtils.isNullOrEmpty(person.getEmail())){
        hideView(hiddenDetailsView);
      } else {
        showView(hiddenDetailsView);
      }
    }  else {
      hideView(hiddenDetailsView);
    }

    // Needs companies to have been filled by loadData; addCompanies reads it without a null check.
    addCompanies(inflater,rootView);

    String info = person.getInfo();
    if(!TextUtils.isEmpty(info)) {
      loadHtml(info, R.id.person_details_info_container);
    }
  }

  @Override
  protected void loadData() throws Exception {
    String identifier = UriRouter.getIdentifier(uri);
    // An empty identifier and an unknown person both abort loading with an exception.
    if(TextUtils.isEmpty(identifier)) throw new Exception("ID is missing");
    person = Repository.getPersonDetail(identifier);
    if(person == null) {
      throw new Exception("Person not found");
    }

    // Analytics errors are logged and swallowed so they cannot stop the details from loading.
    try {
      AnalyticsTracker.getInstance().trackModelView((AbstractItem) person);
    } catch (Exception e) {
      AppLogger.logException(e);
    }

    postText(handler, nameView, person.getDisplayName());

    // Builds the position/company line: position "Manager" with company "Sales" gives "Manager",
    // separator, "Sales"; a company alone is used as is; with neither set the string stays empty
    // and the separator below is hidden.
    String s = "";
    if(!StringUtils.isNullOrEmpty(person.getPosition())) {
      s = person.getPosition();
      if(!StringUtils.isNullOrEmpty(person.getCompany())) {
        s += " "+getString(R.string.person_detail_info_separator)+" " + person.getCompany();
      }
    } else if(!StringUtils.isNullOrEmpty(person.getCompany())) {
      s = person.getCompany();
    }
    postText(handler, companyInfoView, s);
    if(s.isEmpty()) {
      hideView(infoSeparator);
    }
    String imageName = person.getImage();

    final File file = StorageManager.INSTANCE.getPersonsDir(imageName);

    // A photo file is decoded and shown with the circular crop only if the decode yields a bitmap;
    // if it does not, nothing is posted and the view keeps its layout default.
    if(file != null) {
      BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
      if(drawable.getBitmap() != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            imageView.setDisableCircularTransformation(false);
            imageView.setImageDrawable(drawable);
          }
        });
      }
    } else {
      // With no photo file, the generic person drawable is shown with circular cropping turned
      // off.
      handler.post(new Runnable() {
        @Override
        public void run() {
          imageView.setDisableCircularTransformation(true);
          imageView.setImageResource(R.drawable.person_big);
        }
      });
    }

    //Sessions
    if(EyeGuideCFApp.getInstance().isTalksEnabled()) {
      // When talks are disabled, sessions keeps whatever it held before, which is null on a fresh
      // fragment, so the container is hidden below.
      sessions = Repository.getPersonLectures(person.getKey());
    }
    if(sessions != null && !sessions.isEmpty()) {
      final List<View> views = new ArrayList<View>();
      LayoutInflater inflater = LayoutInflater.from(getContext());
      // Rows are added only while the container holds just its header, so a repeated load does not
      // append duplicate session rows.
      if (sessionsContainer.getChildCount() == 1) {
        if (sessions.size() == 1) { //adapt static text for single lecture
          final TextView header = (TextView) sessionsContainer.getChildAt(0);
          handler.post(new Runnable() {
            @Override
            public void run() {
              // The header switches to the singular wording only if it still shows one of the two
              // plural texts.
              if (getString(R.string.talk_lectures_text).equals(header.getText())) {
                header.setText(R.string.talk_lecture_text);
              } else if (getString(R.string.talks_text).equals(header.getText())) {
                header.setText(R.string.talk_text);
              }
            }
          });
        }
        for (int i1 = 0; i1 < sessions.size(); i1++) {
          final Lecture lecture = sessions.get(i1);

          View sessionView = inflater.inflate(R.layout.person_details_session_item, sessionsContainer, false);
          ImageView fav = (ImageView) sessionView.findViewById(R.id.session_item_fav);

          fav.setImageResource(CommonUtils.getFavoriteIcon(lecture, lecture.getRank()));
          Button ttv = (Button) sessionView.findViewById(R.id.session_item_title);
          ttv.setAllCaps(false);
          Button stv = (Button) sessionView.findViewById(R.id.session_item_time);
          View divider = sessionView.findViewById(R.id.session_item_divider);
          // Every row but the last gets a divider: with 3 sessions, rows 0 and 1 show it.
          if (i1 < sessions.size() - 1) {
            divider.setVisibility(View.VISIBLE);
          }
          ttv.setText(lecture.getTitle());
          ttv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Uri uri = AppUriBuilder.talkUri(lecture.getKey());
              listener.openUri(uri);
            }
          });

          // Toggles the lecture's favorite record, redraws the star from the resolveRecord result
          // and asks the host to refresh.
          fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ImageView fav = (ImageView) v;
              fav.setImageResource(CommonUtils.getFavoriteIcon(lecture, lecture.resolveRecord()));
              listener.refresh();
            }
          });

          stv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              IntentUtils.addCalendarEvent(getActivity(), lecture);
            }
          });

          stv.setText(CommonUtils.formatDateRange(lecture.getBeginDate(), lecture.getEndDate()));

          views.add(sessionView);

          // Each row is added by its own posted runnable using this captured index; posts run in
          // order, so rows appear in session order.
          final int pos = i1;
          handler.post(new Runnable() {
            @Override
            public void run() {
              sessionsContainer.addView(views.get(pos));
            }
          });
        }
      }
    } else {
      handler.post(new Runnable() {
        @Override
        public void run() {
          sessionsContainer.setVisibility(View.GONE);
        }
      });
    }

    // The list feeds addCompanies in prepareData.
    if(person instanceof PersonItem) {
      companies = DataStore.INSTANCE.listCompaniesByPerson(person.getKey());
    }
  }

  @Override
  protected String getPictureNoteFileName() {
    // Builds names such as "dbr_<id>_<current date-time>.jpg", so each picture note for this
    // person gets a distinct timestamped name.
    return "dbr_"+person.getId()+"_"+ CommonUtils.currentDateTime() + ".jpg";
  }

  @Override
  public void populateMenu(Menu menu) {
    // Before loadData has set person, the menu is left without paging entries.
    if(menu != null && person != null) {
      updatePagingMenu(menu);
    }
  }

  @Override
  public void onClick(View v) {
    // Applies the new favorite state from resolveRecord, then relabels the button from the
    // person's rank and refreshes the host.
    if(v.equals(favButton)) {
      setFavStatus(person, person.resolveRecord());
      favButton.setText(getFavoriteTextRes());
      listener.refresh();
    } else if(v.equals(webButton)) {
      openUrl(person.getWeb());
    } else {
      Intent intent = null;

      if(v.equals(phoneButton)) {
        intent = buildTelIntent(person.getPhone());
      } else if(v.equals(mobileButton)) {
        intent = buildTelIntent(person.getMobile());
      } else if(v.equals(faxButton)) {
        intent = buildFaxIntent(person.getFax());
      } else if(v.equals(mailButton)) {
        intent = buildMailIntent(person.getEmail());
      } else if(v.equals(addressButton)) {
        // The address block gets the company name as its first line when one exists; the maps
        // dialog replaces an intent, so the method returns early.
        String c = person.getCompany();
        String text = person.getAddressBlock();
        if(!TextUtils.isEmpty(c)) text = c +"\n"+text;
        showMapsDialog(text);
        return;
      } else if(v.equals(addContactButton)) {
        intent = IntentUtils.buildFullContactIntent(person);
        // Saving to contacts is tracked as a model view as well.
        AnalyticsTracker.getInstance().trackModelView(person);
      }

      // When the clicked view matches none of the buttons, intent is still null here.
      startActivitySafely(intent);
    }
  }

  /**
   * Fills the companies section with one clickable row per company, each opening that company's
   * detail URI.
   */
  private void addCompanies(LayoutInflater inflater, View rootView) {
    // With no companies, the section keeps its layout state and nothing is added.
    if(companies.isEmpty()) return;
    LinearLayout companiesContainer = (LinearLayout)rootView.findViewById(R.id.person_details_companies_container);
    int childCount = companiesContainer.getChildCount();
    // Keeps the header at index 0 and drops earlier rows, so repeated calls do not stack them: 4
    // children become 1 via removeViews(1, 3).
    if(childCount > 1) {
      companiesContainer.removeViews(1, childCount-1);
    }
    companiesContainer.setVisibility(View.VISIBLE);
    TextView header = (TextView)rootView.findViewById(R.id.person_details_companies_text);
    // Singular header for exactly one company, plural otherwise.
    header.setText(getString(companies.size() == 1?R.string.company_text:R.string.companies_text));

    for(int i = 0; i < companies.size(); i++) {
      final Company2 company = companies.get(i);
    final LinearLayout container = companiesContainer;
      DetailListItem item = new DetailListItem(inflater, container, getResources());
      item.setTexts(new String[] {company.getTitle()});
      item.setLeftImageFile(StorageManager.INSTANCE.getLogosDir(company.getLogo()));
      View v = item.getView();
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Uri sessionUri = AppUriBuilder.companyUri(company.getReference());
          listener.openUri(sessionUri);
        }
      });

      companiesContainer.addView(v);

    }
  }
}
