/*
 * Feeds an AbsListView with square icon cells whose items are integer icon ids. The constructor
 * fills itemIds once through loadIds, and getView, getItem and getItemId all index into that
 * array. loadIds asks the shared database for generated negative ids, ids from the MyIcons table,
 * or both, and puts 0 in front whenever any row comes back. Each cell is a new vertical panel
 * holding an ImageView whose tag and bitmap come from FileStore.loadIconInfo for the id at that
 * position.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IconAdapter extends BaseAdapter 
{
	/**
	 * Icon ids in display order, filled by loadIds; adapter position n maps to itemIds[n].
	 */
	public int[] itemIds = null;
	private Context context;
	
	// Application default icons ids
	public static Integer[] iconIds = 
		{
			2131231328, 2131231340, 2131231351, 2131231362, 2131231373, 2131231384, 2131231395,
			2131231406, 2131231417, 2131231329, 2131231331, 2131231332, 2131231333, 2131231334, 2131231335, 2131231336,
			2131231337, 2131231338, 2131231339, 2131231341, 2131231342, 2131231343, 2131231344, 2131231345, 2131231346,
			2131231347, 2131231348, 2131231349, 2131231350, 2131231352, 2131231353, 2131231354, 2131231355, 2131231356,
			2131231357, 2131231358, 2131231359, 2131231360, 2131231361, 2131231363, 2131231364, 2131231365, 2131231366,
			2131231367, 2131231368, 2131231369, 2131231370, 2131231371, 2131231372, 2131231374, 2131231375, 2131231376,
			2131231377, 2131231378, 2131231379, 2131231380, 2131231381, 2131231382, 2131231383, 2131231385, 2131231386,
			2131231387, 2131231388, 2131231389, 2131231390, 2131231391, 2131231392, 2131231393, 2131231394, 2131231396,
			2131231397, 2131231398, 2131231399, 2131231400, 2131231401, 2131231402, 2131231403, 2131231404, 2131231405,
			2131231407, 2131231408, 2131231409, 2131231410, 2131231411, 2131231412, 2131231413, 2131231414, 2131231415,
			2131231416, 2131231418, 2131231419, 2131231420, 2131231421, 2131231422, 2131231423, 2131231424, 2131231425,
			2131231426, 2131231427, 2131231330
		};
	
	public static Integer[] emptyIds = 
		{
			
		};

	public IconAdapter(Context c, int filter) 
	{
        context = c;
        
        itemIds = loadIds(filter);
    }

	/**
	 * Worked case: filter 0 with three MyIcons rows yields 103 rows and returns 104 entries: 0,
	 * then -1 down to -100, then the three table ids in ascending order.
	 */
	public static int[] loadIds(int filter) 
	{
		// 0 - generated ids and icons from database
		// 1 - generated ids only
		// 2 - icons from database only
        
        int[] result={};

		SQLiteDatabase db = AppCore.appState.openDatabase();
		// The query is built from up to two parts. In the generated part the recursive CTE seeds
		// (-1, 1) and each step turns (id, ord) into (id-1, abs(id)+1), so (-1,1) becomes (-2,2),
		// then (-3,3), until LIMIT 100 stops at (-100,100).
		String query = "";

		// Make icons query
		if (filter==0 || filter==1)
		{	
			// Generate ids -1..-100
			query+="   WITH RECURSIVE tbl (id,ord)   AS   "+
					"(  SELECT -1 as id, 1 as ord " + 
					"        UNION ALL "+
					"        SELECT id-1, abs(id)+1 as ord FROM tbl "+
					"        LIMIT 100 " +
					"   ) SELECT id, ord "
					+ " FROM tbl ";
		}
		
		if (filter==0 || filter==2) 
		{
			// UNION is prefixed only when the generated part exists. The fixed ord of 10000 sorts
			// every table icon after all 100 generated ids, and ties on ord then sort by id.
			query+=("".equals(query) ? "" : "union ")+
					" SELECT id, 10000 as ord "
					+ "FROM MyIcons "
					+ "order by ord,id asc ";
		}
		
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor!=null && cursor.getCount()>0) 
		{
			// One extra slot is reserved. Index 0 always holds 0 and the rows fill indexes 1 to
			// count, so three rows give an array of four.
			result = new int[cursor.getCount()+1];
			int iterator=0;
			result[iterator]=0;
						
			while (cursor.moveToNext()) 
			{
				iterator+=1;
				result[iterator] = cursor.getInt(0);
			}
		}else 
		{
			if (filter==0 || filter==1) 
			{
				// With no rows, filters 0 and 1 still return the lone 0 entry, while filter 2
				// keeps the empty array and the adapter then has no items.
				result=new int[] {0};
			}
		}
		
		if (cursor.isClosed() != true) 
		{
			cursor.close();
		}
		
		AppCore.appState.releaseDatabase(db);
		
		return result;
	}
	
	@Override
	public int getCount() 
	{
		return itemIds.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// getItem returns the loaded icon info, while getItemId returns the raw id, which can be
		// 0, negative or a MyIcons id.
		return FileStore.loadIconInfo(itemIds[position]);
	}

	@Override
	public long getItemId(int position) 
	{
		return itemIds[position];
	}

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Constants
		int controlSize=48;
		
        // A new ImageView and panel are built on every call; convertView is not reused.
        ImageView imageView = new ImageView(context);
        
        FileStore.IconInfo fleObject = FileStore.loadIconInfo(itemIds[position]);
        imageView.setTag(fleObject); 
        try 
		{
        	imageView.setImageBitmap(fleObject.icon);
        }catch (Exception ex) 
        {}

        // Both sides are 48 dp converted to pixels, giving a fixed square cell.
        imageView.setLayoutParams(new AbsListView.LayoutParams(
        		AppCore.dpToPxResources(controlSize)
        		, AppCore.dpToPxResources(controlSize)));
        imageView.setMinimumWidth(-1);
        imageView.setMinimumHeight(-1);
        
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        
        try 
		{
        	imageView.setAdjustViewBounds(true);
        }catch (Exception ex) 
        {}
        
        // Create new panel
        MyPanel winlayout = new MyPanel(context);
        
        try 
		{
	        winlayout.setOrientation(LinearLayout.VERTICAL);
      		winlayout.setMinimumWidth(-1);
	        winlayout.setMinimumHeight(-1);
	        winlayout.setGravity(Gravity.CENTER);
	        winlayout.addView(imageView);
	        
	        // Set panel background
	       	Context ct=winlayout.getContext();
	        // The panel gets the theme's item background colour only when the id_theme flag equals
	        // 14; other themes keep the default background.
	        if (AppCore.featureFlags.getInt("id_theme") == 14) 
	        {
        		winlayout.setBackgroundColor(AppCore.resolveThemeColor(ct, R.attr.item_background));
	        }
        }catch (Exception ex) 
        {}
        
        return winlayout;

    }
	
 }
