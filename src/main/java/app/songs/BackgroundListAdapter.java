/*
 * Supplies square-ish cells for a picture grid. Position 0 is a picker icon, and each later
 * position p shows the picture at index p-1 loaded from the app's assets. A click moves the
 * selection and redraws only the old and new cells, then tells the listener the adapter position.
 * The caller maps that position back with getItem.
 */
package app.songs;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.BibleReader;
import app.caption.Chapter;
import app.caption.Cue;
import app.reader.R;
import app.util.UnitUtils;

/**
 * The grid of pictures to put a text on: first a cell to pick a picture of the device, then the
 * app's pictures. The cell last chosen is framed in the highlight colour.
 */
public class BackgroundListAdapter extends RecyclerView.Adapter<BackgroundListAdapter.Holder> {
    private final FragmentActivity activity;
    private final Chapter images;
    private int highlightColor;
    /**
     * -1 means no cell is framed yet; it is a position that includes the picker cell.
     */
    private int selected = -1;
    private OnItemClickListener listener;

    public BackgroundListAdapter(FragmentActivity activity, BibleReader library, Chapter images) {
        this.activity = activity;
        this.images = images;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The picture of the cell; cell 0 is the picker and has none.
     */
    public Cue getItem(int position) {
        // Shifts by one for the picker. With 5 pictures, cell 3 shows images.get(2); calling this
        // with 0 would ask for index -1.
        return images.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // One more than the pictures, for the picker at position 0.
        return images.size() + 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(activity);
        // A quarter of the parent's width sets the height (1080 px gives 270). Before layout the
        // width is 0, so 80 dp is used instead.
        int size = parent.getWidth() / 4;
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : UnitUtils.dpToPx(activity, 80)));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int padding = UnitUtils.dpToPx(activity, 3);
        // The padding leaves a band around the picture where the background colour shows as the
        // frame.
        view.setPadding(padding, padding, padding, padding);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        if (position == 0) {
            // The scale type is set in both branches because a recycled view may come from the
            // other kind of cell.
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(R.drawable.ic_image);
        } else {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(UnitUtils.loadBitmap(activity.getAssets(), getItem(position).getValue()));
        }
        GradientDrawable frame = new GradientDrawable();
        // Colour 0 is transparent, so only the selected cell shows a frame. The drawable is
        // rebuilt on each bind, so a recycled view loses an old frame.
        frame.setColor(position == selected ? highlightColor : 0);
        view.setBackground(frame);
        view.setOnClickListener(clicked -> {
            // The holder's current position is read at click time, because the position bound
            // earlier can be stale after items move.
            int chosen = holder.getAdapterPosition();
            int previous = selected;
            selected = chosen;
            // Both the old and the new cell are redrawn so the frame moves from one to the other.
            notifyItemChanged(previous);
            notifyItemChanged(chosen);
            if (listener != null) {
                listener.onItemClick(clicked, chosen);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
