/*
 * Renders a mixed list of section headers and preview entries. For each position, isSection
 * chooses either the listitem_section or the listitem_preview layout. A fresh layout is inflated
 * on every call, so state never carries over from a recycled row. Headers are colored by position:
 * skyblue at position 0 and redbean everywhere else. Entries show device, date, address, builder
 * version and platform, with wording and a blocked icon that depend on the authorized flag.
 */
package net.jalsavo.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.jalsavo.bookjamstorybook.R;

public class PreviewEntryAdapter extends ArrayAdapter<Item> {
	private Context context;
	private ArrayList<Item> items;
	private LayoutInflater vi;

	public PreviewEntryAdapter(Context context,ArrayList<Item> items) {
		super(context,0, items);
		this.context = context;
		this.items = items;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Item i = items.get(position);
		// For a null item, convertView is returned unchanged.
		if (i != null) {
			if(i.isSection()){
				// Items that report isSection true must be SectionItem, and all others must be
				// PreviewEntryItem, or the casts throw.
				SectionItem si = (SectionItem)i;
				v = vi.inflate(R.layout.listitem_section, null);

				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
				sectionView.setText(si.getTitle());

				// Only the header in the first row gets skyblue; for example, a header at position
				// 3 gets redbean.
				if(position == 0){
					View lineView = v.findViewById(R.id.header_line);
					lineView.setBackgroundColor(context.getResources().getColor(R.color.skyblue));
					TextView textView = (TextView) v.findViewById(R.id.list_item_section_text);
					textView.setTextColor(context.getResources().getColor(R.color.skyblue));
				}else{
					View lineView = v.findViewById(R.id.header_line);
					lineView.setBackgroundColor(context.getResources().getColor(R.color.redbean));
					TextView textView = (TextView) v.findViewById(R.id.list_item_section_text);
					textView.setTextColor(context.getResources().getColor(R.color.redbean));
				}
				

			}else{
				PreviewEntryItem ei = (PreviewEntryItem)i;
				v = vi.inflate(R.layout.listitem_preview, null);

				TextView deviceName = (TextView) v.findViewById(R.id.preview_item_device_name);
				TextView previewDate = (TextView) v.findViewById(R.id.preview_item_preview_date);
				TextView ipAddress = (TextView) v.findViewById(R.id.preview_item_ip_address);
				TextView builderVersion = (TextView) v.findViewById(R.id.preview_item_builder_version);
				TextView platformName = (TextView) v.findViewById(R.id.preview_item_platform_name);

				if (deviceName != null) {
					deviceName.setText(ei.deviceName);
				}
				if (previewDate != null) {
					// For example, an unauthorized entry dated "2020-01-01" shows "Blocked on
					// 2020-01-01".
					if(ei.authorized)
						previewDate.setText("Previewed on " + ei.previewDate);
					else
						previewDate.setText("Blocked on " + ei.previewDate);
				}
				if (ipAddress != null) {
					ipAddress.setText(ei.ipAddress);
				}
				if (builderVersion != null) {
					builderVersion.setText("Ver "+ei.builderVersion);
				}
				if (platformName != null) {
					platformName.setText(ei.platformName);
				}
				// 허가되지 않은 항목은 차단 아이콘 표시
				if(!ei.authorized){
					ImageView blockicon=(ImageView)v.findViewById(R.id.builder_status);
					blockicon.setBackgroundResource(R.drawable.ic_blocked);
				}
			}
		}
		return v;
	}

}
