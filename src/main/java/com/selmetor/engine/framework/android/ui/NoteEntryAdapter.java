/*
 * Binds a list of NoteEntry items to rows, choosing a view-holder class per row from the entry's
 * type. Each holder is set up once when its row is inflated and refilled on every bind. Moves,
 * edits and deletions are passed to a ComponentSectionObserver. The inner listener classes show
 * and hide row controls, keep each entry's text in sync with its field and place the cursor.
 * Photos load via a deferred post on the image view.
 */
package com.selmetor.engine.framework.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ComponentSectionObserver;
import com.selmetor.management.library.content.ListItemDragCallback;
import com.selmetor.management.library.content.ListItemDragStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NoteEntryAdapter extends BaseAdapter implements  ListItemDragCallback, ListItemDragStarter.OnDragStarterCallback {
	
	static final String DATA_TYPE = NoteEntry.class.getCanonicalName();

    /**
     * Maps entry type values to holder classes. Both null and "" map to the base holder, and any
     * other unlisted type falls back to it in getView.
     */
    static HashMap<String,Class<?>> holderMap = new HashMap<String,Class<?>>(4);

    Context context;

	private LayoutInflater inflater;
	private ArrayList<NoteEntry> data = new ArrayList<NoteEntry>();
	private ComponentSectionObserver<NoteEntry> observer;

    static {
        holderMap.put(NoteEntry.KEY_CHECKED_TXT,CheckedNoteHolder.class);
        holderMap.put(NoteEntry.KEY_TXT,TextNoteHolder.class);
        holderMap.put(NoteEntry.KEY_PHOTO,PhotoNoteHolder.class);
        holderMap.put(null,NoteEntryViewHolder.class);
        holderMap.put("",NoteEntryViewHolder.class);
    }

    public NoteEntryAdapter(Context context, int templateResource, ComponentSectionObserver<NoteEntry> observer) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.observer = observer;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        NoteEntryViewHolder vh;
        final NoteEntry item = (NoteEntry) getItem(position);
        Class<?> expectedHolder = holderMap.get(item.getType());
        if (expectedHolder == null) {
            expectedHolder = NoteEntryViewHolder.class;
        }
		// A recycled row is reused only if its holder's class is exactly the expected one. For
		// example, a row holding a TextNoteHolder is re-inflated when bound to a PHOTO entry.
		if (convertView == null || convertView.getTag() == null || convertView.getTag().getClass() != expectedHolder) {
			convertView = inflater.inflate(R.layout.note_entry_section, parent, false);

            try {
                // The holder is chosen when a row is inflated; a recycled view is reused only
                // when its holder matches the entry's type.
                Class<?> klass = holderMap.get(item.getType());
                if (klass == null) {
                    vh = new NoteEntryViewHolder();
                } else {
                    // Reflection needs an accessible no-argument constructor. If that fails, the
                    // row falls back to the base holder.
                    vh = (NoteEntryViewHolder) klass.newInstance();
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
                vh = new NoteEntryViewHolder();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                vh = new NoteEntryViewHolder();
            }

            // Setup runs once per inflated row; assignValues below runs on every bind, including
            // reuse.
            vh.setupViewHolder(position, convertView, this);

            convertView.setTag(vh);

		} else {
			vh = (NoteEntryViewHolder) convertView.getTag();
		}

        vh.assignValues(position, this, item);

        return convertView;
	}

	public static void updateImage(final ImageView view, final String filename) {
		// The view is shown at once, while decoding the file, resolved against
		// SelmetorApplication.getDir(), is deferred to a later turn of the view's message queue.
		view.setVisibility(View.VISIBLE);
		view.post(new Runnable() {

			@Override
			public void run() {
				File photo = new File(SelmetorApplication.getDir(), filename);
				PhotoUtil.scaleBitmap(photo, view, false, true);
			}
		});
	}

    public String getStableId(int position) {
        NoteEntry item = (NoteEntry) getItem(position);
        return item.getId();
    }

    @Override
    public void dragStarted(View v) {
        // Hides the dragged row with GONE, so it takes no space while being dragged.
        v.setVisibility(View.GONE);
    }

    @Override
    public void dragEnded(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void performMoveItem(int originalPosition, int moveTo) {
        // Only reports the move; the observer is responsible for reordering whatever feeds data.
        observer.movedItem(originalPosition, moveTo);
    }

    @Override
    public Object getItem(int position) {
        return getData().get(position);
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public ArrayList<NoteEntry> getData() {
        return this.data;
    }

    public void setData(ArrayList<NoteEntry> data) {
        this.data = data;
    }

    public void modifiedItem(NoteEntry item) {
        observer.modifiedItem(item);
    }


    public final class OnImageTouchListener implements View.OnClickListener {

		public View controlView;
		@Override
		public void onClick(View v) {
			// Shows the controls for 3000 ms. Every click posts its own hide, so after several
			// clicks the first scheduled hide fires 3 s after the first click.
			if (null != controlView) {
				controlView.setVisibility(View.VISIBLE);
				controlView.postDelayed(new Runnable() {

					@Override
					public void run() {
						controlView.setVisibility(View.GONE);
					}
				}, 3000L);
			}
		}
	}

    public final class RowFocusChangeListener implements View.OnFocusChangeListener {
		public View controlView;

		@Override
		public void onFocusChange(View arg0, boolean focused) {
			if (null != controlView) {
				// Controls stay visible only while the row has focus.
				controlView.setVisibility(focused ? View.VISIBLE : View.GONE);
			}
		}
	}

   public final class ItemTextWatcher implements TextWatcher {

		/**
		 * Adapter index captured when the watcher is created; getItem(position) reads whatever
		 * entry is at that index at the time.
		 */
		int position;
		View view;

		public ItemTextWatcher(int pos, View view) {
			super();
			this.position = pos;
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int start, int count, int after) {
			final NoteEntry item = (NoteEntry) getItem(position);
			// Stores the text as it was before the edit. afterTextChanged overwrites it with the
			// final text.
			item.setJson(String.valueOf(arg0.toString()));

			int length = arg0.length();
			final int focusOn = length + after; // cursor must be positioned after the new text
			int arrayCount = getCount();

            boolean isSecondToLast = (position == arrayCount - 2);
			// Applies only to an empty last row receiving input. For example, typing one character
			// gives length 0 and after 1, so the cursor is posted to index 1.
			if (length == 0 && after > 0 && position == arrayCount -1) {

                final EditText et = (EditText) view;

                et.post(new Runnable() {

                    @Override
                    public void run() {
                        // take care of a few edge race conditions
                        if (et.length() >= focusOn) {
                            et.setSelection(focusOn);
                        }
                    }
                });

			}
		}

		@Override
		public void onTextChanged(CharSequence arg0, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable text) {
			final EditText et = (EditText) view;
            NoteEntry item = (NoteEntry) getItem(position);
            item.setJson(String.valueOf(text.toString()));

			int length = text.length();
			int arrayCount = getCount();

            boolean isLast = (position == arrayCount -1);
			// When the last row has just become one character long, the cursor is posted to index
			// 1, after that character.
			if (length == 1 && isLast) {
				et.post(new Runnable() {

					@Override
					public void run() {
						 et.setSelection(1);
					}
				});
			}
        }


    }

    // inner class to process the delete signal
    public class DeletedEntryListener implements View.OnClickListener {

        NoteEntry item;

        @Override
        public void onClick(View v) {
            // item must be assigned before the click, because it is the entry handed to the
            // observer for deletion.
            observer.deletedEntry(item);
        }

    };

	public static final class HandlerExtension extends Handler {
		private ImageView imageView;
		private String filePath;
		
		protected HandlerExtension(ImageView imageView, String filePath) {
			this.imageView = imageView;
			this.filePath = filePath;
		}

		@Override
		public void handleMessage(Message msg) {
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(imageView, filePath);
			}
			imageView = null;
			filePath = null;
		}
	}

}
