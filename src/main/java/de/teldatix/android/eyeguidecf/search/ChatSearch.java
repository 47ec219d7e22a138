/*
 * Lists chat partners, loading them through MatchmakingApi.fetchChatUsers on top of the
 * recommendation page and searching all themes. updateCounter changes the unread count of a
 * partner in the stored user profile and then reloads the current list with a LoadTask. The
 * default filter, also returned as the current filter, requests confirmed contacts only, and
 * ChatViewAdapter gives rows of layout id 14 an UnreadBadgeHolder.
 */
package de.teldatix.android.eyeguidecf.search;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.BaseHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.ListItemAdapter;
import de.teldatix.android.eyeguidecf.guide2015.view.listitem.UnreadBadgeHolder;
import de.teldatix.android.eyeguidecf.data.cache.base.Item;
import de.teldatix.android.eyeguidecf.contacts.model.Contact;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.list.adapter.filter.Filter;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

import java.util.List;

public class ChatSearch extends MindMapRecommendations {

	public ChatSearch (Uri baseUri, ViewControllerHost callback) {
		super (baseUri, callback);
		// Set after the super constructor, so the base constructor still sees the inherited value.
		searchAllThemes = true;
	}
	
	
	@Override
	protected AsyncTask<String, Void, Object> createLoadTask () {
		return MatchmakingApi.fetchChatUsers (
				EyeGuideCFApp.getInstance ().getApplicationContext (),
				false, this, recommendationData, false, true);
	}

	
	public void updateCounter (String profileKey, int messageCount) {
		// Updates are dropped while no loader exists or while a search task is running; only the
		// stored profile's contact lists are changed.
		if ((loader != null) && (searchTask == null)) {
			VCardContact profile = MatchmakingApi.loadUser (EyeGuideCFApp.getInstance ());
			if (profile != null) {
				updateItems (profileKey, profile.primaryContacts, messageCount);
				updateItems (profileKey, profile.secondaryContacts, messageCount);
			}
		}
	}

	@Override
	public String getEmptyText () {
		return EyeGuideCFApp.getInstance ().getString (R.string.mm_no_chats_found);
	}
	
	@Override
	public Filter getCurrentFilter () {
		return createDefaultFilter ();
	}
	
	@Override
	protected ListItemAdapter getViewHelper () {
		return new ChatViewAdapter ();
	}
	
	@Override
	protected Filter createDefaultFilter () {
		Filter filter = new Filter ();
		filter.setOption ("confirmedOnly", true);
		return filter;
	}

	
	/**
	 * Only the first contact whose key equals profileKey is changed, after which the list reloads
	 * once. With 2 unread messages, a count of -1 gives 3 and a count of 0 gives 0. A null key or
	 * no match changes nothing and triggers no reload.
	 */
	private void updateItems (String profileKey, List<Contact> chatPartners, int messageCount) {
		if (profileKey != null) {
			for (Contact chatPartner: chatPartners) {
				if (profileKey.equals (chatPartner.getKey ())) {
					// a negative count means one more unread message
					if (messageCount < 0) {
						chatPartner.unreadMessages++;
					}
					else {
						chatPartner.unreadMessages = messageCount;
					}
					runTask (new BaseSearchPage.LoadTask (loader, alphaFilter));
					return;
				}
			}
		}
	}

	
	@Override
	public Uri getUriFor (Item item) {
		if (item instanceof Contact) {
			return AppUriBuilder.chatUri ((Contact) item);
		}
		else {
			return null;
		}
	}

	
	@Override
	protected boolean isAlphaFilterLocked () {
		return false;
	}
	
	
	class ChatViewAdapter extends ListItemAdapter {

		@Override
		protected BaseHolder createHolderForType (int layoutId, View view) {
			int tag = getTagId (layoutId);
			Object tagHolder = view.getTag (tag);
			final BaseHolder helper;
			// For layout id 14 the holder cached in the view's tag is reused only when it is an
			// UnreadBadgeHolder; otherwise a new one is created and stored under the same tag.
			if (layoutId == 14) {
				if ((tagHolder == null) || !(tagHolder instanceof UnreadBadgeHolder)) {
					helper = new UnreadBadgeHolder (view);
					view.setTag (tag, helper);
				}
				else {
					helper = (UnreadBadgeHolder) tagHolder;
				}
			}
			else {
				helper = super.createHolderForType (layoutId, view);
			}
			return helper;
		}

	}

}
