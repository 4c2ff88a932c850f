/*
 * Binds a list of promotion items to cards in a RecyclerView, each card showing a title and
 * description in the device language, a date line, link actions and an image loaded with Glide.
 * Each item's category comes from which of its dates are set: both begin and end mark a promotion,
 * begin only marks news, and neither marks other. The static SHOW_MODE picks the category to show,
 * and the show methods change it and rebind every row. Filtering hides a card instead of removing
 * the item, so getItemCount still counts hidden rows. The list, the context and the mode are
 * static, so every instance shares them.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.gartevia.studios.painaway.CustomObjects.Promotion;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.gartevia.studios.painaway.Utils.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterPromos extends RecyclerView.Adapter<AdapterPromos.ViewHolderPromos> {

    /**
     * Replaced by the constructor with the caller's list object, so clear() empties that same
     * caller-owned list.
     */
    private static List<Promotion> listPromos = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private static Context context;
    public static HashMap<String,Integer> imageHeights = new HashMap<>();
    /**
     * 0 shows all, 1 promotions with begin and end dates, 2 news with only a begin date, 3 items
     * without a begin date. It starts at 1 and keeps its value across new adapters because it is
     * static.
     */
    private static int SHOW_MODE = 1;
    private static int width;

    /**
     * Stores the list reference and the context in the shared static fields, then reads the
     * display width in pixels once.
     */
    public AdapterPromos(Context context, List<Promotion> listPromos) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listPromos = listPromos;
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
    }

    /**
     * Empties the shared list and rebinds, leaving zero rows.
     */
    public void clear() {
        listPromos.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderPromos onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.promos_list, parent, false);
        return new ViewHolderPromos(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolderPromos holder, int position) {
        holder.bind(listPromos.get(position));
    }

    @Override
    public int getItemCount() {
        return listPromos.size();
    }

    /**
     * notifyDataSetChanged rebinds every row, and bind checks SHOW_MODE again to set each card's
     * visibility.
     */
    public void showAll (){
        SHOW_MODE = 0;
        notifyDataSetChanged();
    }

    public void showPromos (){
        SHOW_MODE = 1;
        notifyDataSetChanged();
    }

    public void showNews (){
        SHOW_MODE = 2;
        notifyDataSetChanged();
    }

    public void showOther (){
        SHOW_MODE = 3;
        notifyDataSetChanged();
    }


    /**
     * An inner class, so bind reads the adapter's shared mode and context directly.
     */
    class ViewHolderPromos extends RecyclerView.ViewHolder{

        private TextView promoTitle,promoDescription,promoDate;
        private ImageView promoImage;
        private LinearLayout actionLayout,open,share;
        private Promotion promotion;
        private CardView promoCard;
        private View separator;
        private ProgressBar progressBar;


        public ViewHolderPromos(@NonNull View itemView) {
            super(itemView);

            promoCard = itemView.findViewById(R.id.promo_card);
            separator = itemView.findViewById(R.id.line_separator);
            actionLayout = itemView.findViewById(R.id.action_layout);
            open = itemView.findViewById(R.id.action_open);
            share = itemView.findViewById(R.id.action_share);
            promoTitle = itemView.findViewById(R.id.promoTitle);
            promoDescription = itemView.findViewById(R.id.promoDescription);
            promoDate = itemView.findViewById(R.id.promoDate);
            promoImage = itemView.findViewById(R.id.promoImage);
            progressBar = itemView.findViewById(R.id.progressBar);
        }


        /**
         * Views are recycled, so every branch below sets both the shown and the hidden state; a
         * skipped branch would keep the previous item's text or visibility. The progress bar stays
         * visible until the Glide listener hides it on success or failure.
         */
        public void bind(Promotion promo) {
            this.promotion = promo;
            progressBar.setVisibility(View.VISIBLE);
            String title = "";
            String description = "";
            String date = "";
            int dateBegin = 0;
            int dateEnd = 0;

            // Only ja and th select their own text; any other language, such as fr, falls through
            // to English.
            switch(LocaleHelper.getDefault().getLanguage()){
                case "ja" :
                    title = promo.getTitleJA();
                    break;
                case "th" :
                    title = promo.getTitleTH();
                    break;
                case "en":
                default :
                    title = promo.getTitleEN();
                    break;
            }

            // A null or empty title hides the view so the card shows no blank line.
            if(title!=null&&!title.isEmpty()){
                promoTitle.setText(title);
                promoTitle.setVisibility(View.VISIBLE);
            } else {
                promoTitle.setText("");
                promoTitle.setVisibility(View.GONE);
            }


            switch(LocaleHelper.getDefault().getLanguage()){
                case "ja" :
                    description = promo.getDescriptionJA();
                    break;
                case "th" :
                    description = promo.getDescriptionTH();
                    break;
                case "en":
                default :
                    description = promo.getDescriptionEN();
                    break;
            }

            if(description!=null&&!description.isEmpty()){
                promoDescription.setText(description);
                promoDescription.setVisibility(View.VISIBLE);
            } else {
                promoDescription.setText("");
                promoDescription.setVisibility(View.GONE);
            }


            // A value of 0 means no begin date. If conversion throws, the date text stays empty.
            dateBegin = promo.getDateBegin();
            if(dateBegin!=0) {
                try {
                    date = DateTimeConverter.convertInttoDateString(dateBegin);
                } catch (Exception e){
                    date = "";
                }
            }

            // With both dates set the text reads "begin - end". If the end conversion throws, the
            // begin text is kept without the published-on wording.
            dateEnd = promo.getDateEnd();
            if(dateEnd!=0) {
                try {
                    String dateEndString = DateTimeConverter.convertInttoDateString(dateEnd);
                    date = date + " - " + dateEndString;
                } catch (Exception e) {
                }
            } else if(!date.isEmpty()){
                // Only reached when there is no end date and the begin date produced text; the
                // date is put into the localized published-on template.
                date = String.format(context.getResources().getString(R.string.promo_published_on), date);
            }

            if(date.isEmpty())
                promoDate.setVisibility(View.GONE);
            else {
                promoDate.setVisibility(View.VISIBLE);
                promoDate.setText(date);
            }


            // Category check. For example, an item with a begin date and end 0 is news, so it
            // shows in mode 2 and is hidden in modes 1 and 3.
            if(SHOW_MODE!=0) {
                if (dateBegin != 0 && dateEnd != 0) {
                    //It is a promotion with dates
                    if (SHOW_MODE != 1) promoCard.setVisibility(View.GONE);
                    else promoCard.setVisibility(View.VISIBLE);
                } else if (dateBegin != 0) {
                    //It is a news article with no expiration date
                    if (SHOW_MODE != 2) promoCard.setVisibility(View.GONE);
                    else promoCard.setVisibility(View.VISIBLE);
                } else {
                    //No begin date
                    if (SHOW_MODE != 3) promoCard.setVisibility(View.GONE);
                    else promoCard.setVisibility(View.VISIBLE);
                }
            } else {
                promoCard.setVisibility(View.VISIBLE);
            }

            // A promotion with both dates whose end is earlier than the current date int from
            // DateTimeConverter.getThaiDateInt() is hidden in every mode, even mode 0, after the
            // category check above.
            if(dateBegin != 0 && dateEnd != 0)
            {
                //Hide promotions that already ended
                if(dateEnd < DateTimeConverter.getThaiDateInt()){
                    promoCard.setVisibility(View.GONE);
                }
            }


            //Show layout visibility by condition
            if( promo.getLinkUrl()!=null &&
                    !promo.getLinkUrl().isEmpty()){
                // The action row and separator show only when there is a link URL.
                actionLayout.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);

                open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Reads the holder's promotion field when clicked, so the URL always
                        // belongs to the item bound most recently.
                        intent.setData(Uri.parse(promotion.getLinkUrl()));
                        context.startActivity(intent);
                    }
                });

                // Final copies let the anonymous listener use the localized title and description
                // chosen during this bind.
                final String finalTitle = title;
                final String finalDescription = description;
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareSubject = "";
                        String shareBody = "";

                        shareSubject = finalTitle;
                        // The body is the description, the localized read-more text, a space and
                        // the link URL.
                        shareBody = finalDescription
                                + context.getResources().getString(R.string.uri_read_more) + " "
                                + promotion.getLinkUrl();

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // Wraps the send intent in a chooser titled with the localized share text.
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.uri_share_with)));
                    }
                });
            } else {
                // Without a link the whole action row and its separator are hidden.
                actionLayout.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }



            //bind the image
            String imageUrl = UrlHelper.getPromotionImageUrl(promotion);
            // Collapses the image view's bounds to zero before the new image arrives.
            promoImage.layout(0,0,0,0);
            // The previous item's full-screen listener goes until this image has loaded.
            promoImage.setOnClickListener(null);


            // SIZE_ORIGINAL loads the image at full resolution instead of the view size, and
            // thumbnail(0.1f) shows a version at a tenth of that size first. Both listener methods
            // return false, so Glide still places the result or the error state into promoImage.
            Glide.with(context)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL)
                            )
                    .thumbnail(0.1f)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The full-screen listener is attached only once the image is ready,
                            // so a failed load leaves the image with no click action.
                            promoImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, PhotoActivity.class);
                                    intent.putExtra("imageUrl",imageUrl);
                                    context.startActivity(intent);
                                }
                            });
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(promoImage);
        }
    }

}
