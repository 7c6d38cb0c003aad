/*
 * Builds and draws the rows of a navigation drawer from the current licence and dictionary state.
 * rebuildItems replaces the row list with a fixed sequence of entries and separators, then
 * notifies observers, and getView turns each row into a newly inflated view. Each entry carries a
 * numeric item type: getItemId returns it as the row id, getView uses it to pick the icon, and it
 * marks the upgrade entry (type 104), whose label comes from upgradeTitle. The highlight follows
 * selectedPosition, which callers set and which a rebuild leaves unchanged.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
	private Context context;
	private String upgradeTitle;
	private List<ListRow> items;
	/**
	 * Index into items of the highlighted row. It starts at 0 and is only changed by
	 * setSelectedPosition.
	 */
	private int selectedPosition;

	public DrawerAdapter(Context context, List<ListRow> items) {
		this.items = items;
		this.context = context;
	}

	/**
	 * Unlike the two-argument constructor, this one fills the list straight away. The empty list
	 * it passes is replaced inside rebuildItems.
	 */
	public DrawerAdapter(Context context) {
		this(context, new ArrayList<ListRow>());
		rebuildItems();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ListRow t = (ListRow) getItem(position);
		int layout = R.layout.drawer_list_item;
		String label = t.getLabel();
		switch (t.getType()) {
		// Ordinary entries keep the default layout. Only the upgrade entry swaps its stored label
		// for upgradeTitle.
		case TYPE_ITEM:
			layout = R.layout.drawer_list_item;
			// the upgrade entry shows the title chosen in addUpgradeItem
			if (t.getItemType() == 104)
				label = upgradeTitle;
			break;
		case TYPE_HEADER:
			layout = R.layout.drawer_list_separator;
			break;
		default:
			break;
		}

		// convertView is never reused and a fresh view is always inflated, so a recycled separator
		// view can never be handed to an entry row or the other way round.
		convertView = inflater.inflate(layout, parent, false);

		// Separators are made inert so that taps and focus skip them.
		if (t.getType().equals(ListRow.RowType.TYPE_HEADER)) {
			convertView.setEnabled(false);
			convertView.setFocusable(false);
			convertView.setClickable(false);
		} else {
			TextView tv = (TextView) convertView
					.findViewById(R.id.drawer_title);
			TextView tv1 = (TextView) convertView
					.findViewById(R.id.textGoPremiumOff);

			ImageView image = (ImageView) convertView
					.findViewById(R.id.drawer_icon);
			if (tv != null) {
				tv.setText(label);
				// Row 0 is the upgrade entry when addUpgradeItem added it, and the home entry
				// otherwise.
				if (position == 0)
					tv.setTypeface(null, Typeface.BOLD);
				// Row 0 is left with its layout's colour only when a notification is pending and
				// the theme is not dark. For example, in a light theme with a notification, the
				// condition is false and neither colour nor selection is applied.
				if (position != 0 || !Notificator.hasNotification(convertView.getContext())
						|| isItemVisible(position, convertView)) {
					if (position == getSelectedPosition()) {
						tv.setTextColor(ThemeUtils
								.getSelectedTextColor((Activity) context));
						if (image != null)
							image.setSelected(true);
					} else {
						tv.setTextColor(ThemeUtils.getTextColor((Activity) context));
						if (image != null)
							image.setSelected(false);
					}
				}
			}
			if (image != null) {
				image.setImageDrawable(ThemeUtils.getActivityImage(
						(Activity) context, t.getItemType()));
			}
		}
		return convertView;
	}

	/**
	 * The order set here fixes the row positions. The upgrade entry is added only in some states
	 * and contents only when the dictionary is ready, so the positions of later rows shift by up
	 * to two.
	 */
	public void rebuildItems() {
		DictionaryManager dictionaryList = DictionaryManager
				.getInstance(context);
		boolean isRegistered = MSDictApp.isRegistered(context);
		boolean isSubscribed = MSDictApp.isSubscribed(context);
		items = new ArrayList<ListRow>();
		addUpgradeItem(isRegistered, isSubscribed, dictionaryList);
		addHomeItem();
		addDictionaryItem(dictionaryList);
		addContentsItem(dictionaryList);
		addFavoritesItem();
		addRecentItem();
		addSeparator();
		addWordOfDayItem();
		addInviteItem();
		addSettingsItem();
		addSeparator();
		addHelpItem();
		addAboutItem();
		notifyDataSetChanged();
	}

	/**
	 * For row 0 with a pending notification, this reduces to whether the dark theme is on.
	 */
	private boolean isItemVisible(int position, View convertView) {
		return position == 0
				&& Notificator.hasNotification(convertView.getContext())
				&& (ThemeActivity.isDarkTheme(convertView.getContext()));
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public int getSelectedPosition() {
		return this.selectedPosition;
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	private void addInviteItem() {
		items.add(new DrawerItem(getString(R.string.invite_friends),
				0,
				402));
	}

	private void addHomeItem() {
		items.add(new DrawerItem(getString(R.string.drawer_home),
				0, 100));
	}

	/**
	 * The current dictionary's own title is preferred, and the generic string is used only when it
	 * is null.
	 */
	private void addDictionaryItem(DictionaryManager dm) {
		String dictTitle = dm.getTitle();
		if (dictTitle == null) {
			dictTitle = getString(R.string.drawer_dictionary);
		}
		items.add(new DrawerItem(dictTitle, 0,
				101));
	}

	private void addFavoritesItem() {
		items.add(new DrawerItem(getString(R.string.drawer_favorites),
				0,
				202));
	}

	private void addWordOfDayItem() {
		items.add(new DrawerItem(getString(R.string.drawer_word_day),
				0,
				301));
	}

	/**
	 * Contents is listed only once the dictionary manager reports ready.
	 */
	private void addContentsItem(DictionaryManager dm) {
		if (dm.isReady()) {
			items.add(new DrawerItem(getString(R.string.drawer_contents),
					0,
					102));
		}
	}

	private void addRecentItem() {
		items.add(new DrawerItem(getString(R.string.drawer_recent),
				0,
				201));
	}

	/**
	 * Separators have an empty label and are drawn with the separator layout in getView.
	 */
	private void addSeparator() {
		items.add(new DrawerSeparator("", 0));

	}

	private void addSettingsItem() {
		items.add(new DrawerItem(getString(R.string.drawer_settings),
				0,
				501));
	}

	private void addAboutItem() {
		items.add(new DrawerItem(getString(R.string.drawer_about),
				0,
				503));
	}

	private void addHelpItem() {
		items.add(new DrawerItem(getString(R.string.drawer_help),
				0,
				502));
	}

	/**
	 * Adds the upgrade entry when the user is neither registered nor subscribed, or uses WordNet
	 * without the premium purchase, or the second dictionary is an Opus one and the app is neither
	 * premium nor subscribed. The later checks override earlier ones when choosing the label:
	 * American Heritage Plus wins over WordNet, which wins over Collins freemium, which wins over
	 * online search.
	 */
	private void addUpgradeItem(boolean isRegistered, boolean isSubscribed,
			DictionaryManager manager) {
		String strUpgrade = getString(R.string.drawer_get_full);
		// With one dictionary or none, the second-dictionary check is false without any indexing.
		boolean displayUpgrade = manager.getDictionaries().length > 1 ? manager
				.getDictionaries()[1].isOpus() : false;
		displayUpgrade = displayUpgrade && !MSDictApp.isPremium(context)
				&& !MSDictApp.isSubscribed(context);
		if ((!isRegistered && !isSubscribed)
				|| (MSDictApp.isWordNet(context)
						&& !BillingManager.isPremiumPurchased(context)) || displayUpgrade) {
			strUpgrade = getString(R.string.drawer_get_full);
			if (manager.isSearchOnline()) {
				strUpgrade = getString(R.string.drawer_go_premium);
			}
			if (MSDictApp.isCollinsFreemium(context)) {
				strUpgrade = getString(R.string.menu_premium_upgrade);
			}
			if (MSDictApp.isWordNet(context)) {
				strUpgrade = getString(R.string.drawer_go_premium);
			}
			if (MSDictApp.isAmericanHeritagePlus(context)) {
				strUpgrade = getString(R.string.menu_get_thesaurus_ah);
			}
			// upgradeTitle is set only on this path, and it is read only for rows of type 104,
			// which exist only when this line runs.
			upgradeTitle = strUpgrade;
			items.add(new DrawerItem(strUpgrade, 0,
					104));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the item-type codes rather than positions, so an entry keeps its id when
		// rows before it appear or disappear.
		return ((ListRow) getItem(position)).getItemType();
	}

}
