/*
 * Maps a tag's colour id, an index into a fixed palette of 35 hex colours, to a small solid-colour
 * drawable, and feeds the same palette to a grid adapter for picking a colour. The picked index
 * lives in one static field shared by all dialogs. The grid reads it to mark the selected cell,
 * and callers read it back when saving a tag.
 */
package com.valvolio.tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import obbetra.fpuemclgs.R;

public class TagColorManager {

	/**
	 * colorId must lie within 0 to 34; any other value makes the array lookup throw.
	 */
	public static Drawable getColorByTagColorId(Context con,int colorId){
		return createDrawable(con, colorId);
	}
	/**
	 * 颜色定义
	 */
	private static String[] colors = {
		"#628D31","#B33CCF","#3690A5","#4268B0","#4C55A5","#B78C43","#A941CD","#b73322",
		"#C54A96", "#B70B08", "#e49c05", "#f86624", "#a44f9f", "#9d565b", "#a77e39", "#aeab47",
		"#de5b00", "#aa4844", "#8b059b", "#6d3e65", "#3b9b4c", "#1eb4ae", "#1589f9", "#489f91",
		"#7e657e", "#5a85f8", "#354c69", "#2972e8", "#6d48ad", "#152de0", "#a5a177", "#8699ac",
		"#565656", "#343434", "#000000"
	};
	/**
	 * 根据生成图形
	 * @param position
	 * @return
	 */
	private static Drawable createDrawable(Context con,int position){
		 // Draws a 50 by 50 pixel bitmap filled entirely with the palette colour at that index; a
		 // new bitmap is created on each call.
		 Bitmap bitmap= Bitmap.createBitmap(100/2,100/2,Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bitmap);
		 canvas.drawColor(Color.parseColor(colors[position]));
		 return new BitmapDrawable(con.getResources(),bitmap);
	}
	/**
	 * 得到ColorGridViewAdapter
	 * @param con
	 * @return
	 */
	public static ColorGridViewAdapter getColorGridViewAdapter(Context con){
		return new ColorGridViewAdapter(con);
	}
	
	static class ColorGridViewAdapter extends BaseAdapter {
		private Context context;
		
		public ColorGridViewAdapter(Context con) {
			context = con;
		}
		@Override
		public int getCount() {
			// One grid cell per palette entry, and the position doubles as the colour id.
			return colors.length;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.tag_dialog_new_gridview_item, null);
			    ImageView imageView = (ImageView) convertView.findViewById(R.id.item_imageview);
			    imageView.setImageDrawable(TagColorManager.createDrawable(context,position));
			    LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.item_imageview_border);
			    // Both branches set the border, so a recycled cell never keeps the black border of
			    // a cell that was selected before.
			    if(position == currentFocusId){
			    	linearLayout.setBackgroundResource(R.color.black);
			    }
			    else{
			    	linearLayout.setBackgroundResource(R.color.white);
			    }
			return convertView;
		}
    };
	/**
	 * 标签被选中颜色位置
	 * @return
	 */
	public static int getCurrentFocusId() {
		return currentFocusId;
	}
	/**
	 * 标签被选中颜色位置
	 * @param currentFocusId
	 */
	public static void setCurrentFocusId(int currentFocusId) {
		// The field is static, so the choice made in one dialog stays as the starting selection of
		// the next unless that dialog sets it again.
		TagColorManager.currentFocusId = currentFocusId;
	}
    /**
     * 标签被选中颜色位置
     */
    private static int currentFocusId = 0;	
    
    
    
}
