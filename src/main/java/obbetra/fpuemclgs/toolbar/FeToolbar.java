/*
 * Rebuilds the bar from the page's current provider on each refresh. The provider's toolbar client
 * picks a menu from the selection or the clipboard, each menu item becomes a button, and a click
 * sends the item's id back to the client. A menu id of 0 hides the bar.
 */
package obbetra.fpuemclgs.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The bar under a page: one button per item of the menu its toolbar client gives for the
 * selection or the clipboard; hidden when there is neither.
 */
public class FeToolbar extends LinearLayout {

	public FeToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh(PageData page) {
		// Old buttons go first, so a refresh never stacks a second set.
		removeAllViews();
		int menuId = 0;
		AbstractLegacyToolbarClient client = null;
		FeDataProvider provider = page.getCurrentProvider();
		if (provider instanceof LegacyDataProviderBase) {
			LegacyDataProviderBase p = (LegacyDataProviderBase) provider;
			client = p.getToolbarClient();
			if (client != null) {
				int selected = p.getMulResult().size();
				// With 3 of 3 rows selected the all-selected menu is used, and with 2 of 3 the
				// selected one; with none selected, only a non-empty clipboard gives a menu.
				if (selected > 0)
					menuId = selected == p.getDataCount() ? client.getAllSelectedToolbarId()
							: client.getSelectedToolbarId();
				else if (!FileOperator.getPasteBoard().isEmpty())
					menuId = client.getPasteToolbarId();
			}
		}
		if (menuId == 0) {
			setVisibility(View.GONE);
			return;
		}
		// The PopupMenu only supplies a Menu to inflate into; it is never shown.
		Menu menu = new PopupMenu(getContext(), this).getMenu();
		new MenuInflater(getContext()).inflate(menuId, menu);
		// A nonzero menuId is only set through client, so target is not null here.
		final AbstractLegacyToolbarClient target = client;
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			Button button = new Button(getContext());
			button.setId(item.getItemId());
			button.setText(item.getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					target.onItemClick(item.getItemId());
				}
			});
			addView(button);
		}
		setVisibility(View.VISIBLE);
	}
}
