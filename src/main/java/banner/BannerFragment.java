/*
 * Builds a swipeable banner from a SwipeMessage passed in the fragment's arguments. The banner is
 * a ViewPager with one page per picture, an optional tappable image item below it, and a row of
 * page dots below that. All three sit in one container added to the root view. onCreateView reads
 * the message and builds the root from its background. buildLayout then calls createPager,
 * buildImageItemView and createIndicator in that order and sums their heights. Sizes in the
 * message are multiplied by the display density, and every image is shrunk to fit its box but
 * never enlarged.
 */
package banner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.image.ItemActions;
import message.CloseItem;
import message.ContentItem;
import message.ImageItem;
import message.SwipeMessage;
import message.Picture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class BannerFragment extends BaseBannerFragment {
	/**
	 * Set once in onCreateView and read by the builder methods and click handlers.
	 */
	private SwipeMessage message   = null;
	/**
	 * createPager sets this and createIndicator reads it, so the pager must be built first.
	 */
	private ViewPager pager    = null;

	/**
	 * Draws one dot per pager page, with the selected page in white and the others dark grey. The
	 * dot row is centred horizontally and vertically in the view.
	 */
	private class PageIndicator extends View {
		private Paint paint       = new Paint();
    	/**
    	 * Starts at 0 to match the first page the pager shows. Only onPageSelected changes it.
    	 */
    	private int currentPage   = 0;
    	private ViewPager pager   = null;

    	public PageIndicator() {
    		super(BannerFragment.this.getActivity());

    		paint.setStrokeWidth(1);
    		paint.setStyle(Paint.Style.FILL_AND_STROKE);
    		paint.setStrokeCap(Paint.Cap.ROUND);
    		paint.setAntiAlias(true);
    	}

    	private void setCurrentPage(int index) {
    		currentPage = index;
    	}

    	/**
    	 * The dots follow page selection only: the scroll callbacks are empty, so a drag does not
    	 * move the highlight until a new page is selected.
    	 */
    	public void attachPager(ViewPager pager) {
    		this.pager = pager;
    		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    			public void onPageScrollStateChanged(int state) {

    			}
    			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    			}
    			public void onPageSelected(int position) {
    				setCurrentPage(position);
    				invalidate();
    			}
    		});
		}

    	@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);

            // Before attachPager runs there is no page count, so nothing is drawn.
            if (pager == null) {
                return;
			}

    		// Radius and spacing are in dp and multiplied by density when drawing. At density 2,
    		// each dot has a 8 px radius and dots are 48 px apart.
    		int radius = 4;
    		float dotSpacing = 24;

    		int pageCount             = pager.getAdapter().getCount();
    		// Centers the dot row on the view. Dots are dotSpacing dp apart, so the first sits
    		// (pageCount - 1) / 2 spacings left of center. At density 2, width 360 and 3 pages:
    		// 180 + 24 - 72 = 132, giving dots at 132, 180 and 228.
    		float firstDotXPoint      = getWidth() * 0.5f + dotSpacing * displayMetrics.density * 0.5f - dotSpacing * displayMetrics.density * pageCount * 0.5f;
			float dotYPoint           = getHeight() * 0.5f;

			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                if (currentPage == pageIndex) {
                	paint.setColor(Color.WHITE);
                } else {
                	paint.setARGB(255, 30, 30, 30);
                }

                canvas.drawCircle(firstDotXPoint + pageIndex * dotSpacing * displayMetrics.density, dotYPoint, radius * displayMetrics.density, paint);
			}
    	}
    }

    /**
     * Serves pages that createPager builds in advance. instantiateItem attaches the stored view
     * for a position and returns that same view as the page key. That is why isViewFromObject
     * compares by identity and destroyItem casts the key back to a View.
     */
    private class PageAdapter extends PagerAdapter {
		private ArrayList<FrameLayout> pages = new ArrayList<>();

		public PageAdapter() {

		}

    	/**
    	 * Called only while createPager fills the adapter, before the adapter is given to the
    	 * pager.
    	 */
    	public void addPage(FrameLayout view) {
    		pages.add(view);
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		FrameLayout page = pages.get(position);
    		container.addView(page);
    		return page;
    	}

    	public void destroyItem(ViewGroup container, int position, Object object) {
    		container.removeView((View) object);
    	}

    	@Override
    	public int getCount() {
    		return pages.size();
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return view == object;
    	}
    }

	/**
	 * Adds the message's first close item, if there is one, to the top-right corner of the given
	 * box with 8dp margins. Tapping it performs the item's action for the message and then calls
	 * closeBanner. With no close item, nothing is added.
	 */
	private void addCloseButton(FrameLayout pageAnchor) {
        List<ContentItem> closeItems = filterItems(EnumSet.of(ContentItem.ItemType.close));

        if (closeItems.size() < 1) {
        	return;
        }

        final CloseItem closeItem = (CloseItem) closeItems.get(0);
        final int width           = (int) (closeItem.getWidth() * displayMetrics.density);
        final float height        = closeItem.getHeight() * displayMetrics.density;

		PressDimImageView closeButton = new PressDimImageView(getActivity().getApplicationContext());

		closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemActions.getInstance().perform(closeItem, message);
				closeBanner();
			}
		});

		byte[] imageData = closeItem.getPicture().getData();

		closeButton.setImageBitmap(decodeImage(imageData));

		// Measuring with UNSPECIFIED makes the view report the bitmap's natural size, which the
		// scale below compares against the item's box.
		closeButton.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));

		// The scale is the tighter of the two box-to-image ratios, capped at 1. A 60x60 px image
		// in a 40x80 px box gives min(40/60, 80/60) = 0.667, so it is laid out at 40x40. A 20x20
		// image stays 20x20.
		float scale = Math.min(1.0f, Math.min(width / ((float) closeButton.getMeasuredWidth()), ((int) height) / ((float) closeButton.getMeasuredHeight())));

		FrameLayout closeContainer = new FrameLayout(getActivity().getApplicationContext());
		FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams((int) (closeButton.getMeasuredWidth() * scale), (int) (closeButton.getMeasuredHeight() * scale));

        closeLayout.gravity = Gravity.TOP | Gravity.RIGHT;
		closeLayout.setMargins(0, (int) (8 * displayMetrics.density), (int) (8 * displayMetrics.density), 0);
        closeContainer.setLayoutParams(closeLayout);
		closeContainer.addView(closeButton);

		pageAnchor.addView(closeContainer);
    }

	/**
	 * Builds the image item shown under the pager. The list is reversed, so the last image item in
	 * the message's order is the one used. With no image item, it returns a 0x0 container so
	 * buildLayout still reads a height of 0.
	 */
	private FrameLayout buildImageItemView() {
    	List<ContentItem> imageItems = filterItems(EnumSet.of(ContentItem.ItemType.image));

    	Collections.reverse(imageItems);

    	FrameLayout imageContainer = new FrameLayout(getActivity().getApplicationContext());

    	if (imageItems.size() < 1) {
        	imageContainer.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        	return imageContainer;
        }

    	final ImageItem imageItem = (ImageItem) imageItems.get(0);

    	final int width          = (int) (imageItem.getWidth() * displayMetrics.density);
    	final int height         = (int) (imageItem.getHeight() * displayMetrics.density);
    	PressDimImageView button = new PressDimImageView(getActivity().getApplicationContext());

		button.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				ItemActions.getInstance().perform(imageItem, message);
				closeBanner();
			}
    	});
		button.setImageBitmap(decodeImage(imageItem.getPicture().getData()));
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		button.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
				       MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));

		// This uses the same fit rule as the close button: the image shrinks to fit the item's px
		// box and is never enlarged.
		float scale = Math.min(1.0f, Math.min((width) / ((float) button.getMeasuredWidth()), (height) / ((float) button.getMeasuredHeight())));

        FrameLayout buttonContainer = new FrameLayout(getActivity().getApplicationContext());
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams((int) (button.getMeasuredWidth() * scale), (int) (button.getMeasuredHeight() * scale));
        buttonLayout.gravity = Gravity.CENTER;
        buttonContainer.setLayoutParams(buttonLayout);
        buttonContainer.addView(button);

        // The outer box spans the item's full width but only the scaled image height, and the
        // inner container centres the image within it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int) (button.getMeasuredHeight() * scale));

        // Moves the box down by the message height in px, which is the pager's height, so it sits
        // just under the pager in buildLayout's container.
        imageContainer.setY(message.getHeight() * displayMetrics.density);
        imageContainer.setLayoutParams(params);
		imageContainer.addView(buttonContainer);

    	return imageContainer;
    }

    /**
     * Must run after createPager, because attachPager needs the pager. The indicator is added with
     * FrameLayout's default params, so it fills its container, which buildLayout makes 8dp high.
     */
    private FrameLayout createIndicator() {
    	PageIndicator indicator = new PageIndicator();

		indicator.attachPager(pager);

		FrameLayout indicatorContainer = new FrameLayout(getActivity().getApplicationContext());

		indicatorContainer.addView(indicator);

    	return indicatorContainer;
    }

    /**
     * Builds one page per message picture, scaled to fit the message's width and height in px and
     * centred. It returns an outer container sized to that box, and buildLayout reads it back as
     * the pager's size.
     */
    private FrameLayout createPager() {
    	final int width  = (int) (message.getWidth()  * displayMetrics.density);
    	final int height = (int) (message.getHeight() * displayMetrics.density);
		FrameLayout container = new FrameLayout(getActivity().getApplicationContext());

		container.setLayoutParams(new FrameLayout.LayoutParams(width, height));

    	FrameLayout viewPagerContainer = new FrameLayout(getActivity().getApplicationContext());
    	FrameLayout.LayoutParams viewPagerLayout = new FrameLayout.LayoutParams(width, height);
    	PageAdapter adapter = new PageAdapter();

    	for (Picture picture : message.getPictures()) {
    		ImageView imageView = new ImageView(getActivity().getApplicationContext());

			imageView.setImageBitmap(decodeImage(picture.getData()));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
							  MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));

			FrameLayout pageContainer = new FrameLayout(getActivity().getApplicationContext());
			float scale = Math.min(1.0f, Math.min((width) / ((float) imageView.getMeasuredWidth()), (height) / ((float) imageView.getMeasuredHeight())));

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (imageView.getMeasuredWidth() * scale), (int) (imageView.getMeasuredHeight() * scale));

			params.gravity = Gravity.CENTER;
			pageContainer.setLayoutParams(params);
			pageContainer.addView(imageView);

			FrameLayout page          = new FrameLayout(getActivity().getApplicationContext());
			FrameLayout.LayoutParams pageLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			pageLayout.gravity = Gravity.CENTER;
			page.setLayoutParams(pageLayout);
			// The close button goes into the image-sized box, not the full page. Its corner is
			// therefore the scaled picture's corner, and each page gets its own button.
			addCloseButton(pageContainer);
			page.addView(pageContainer);
			adapter.addPage(page);
    	}

    	// The pager is stored in the field so that createIndicator can attach to it.
    	pager = new ViewPager(getActivity());
		pager.setAdapter(adapter);

    	viewPagerContainer.addView(pager, viewPagerLayout);

		container.addView(viewPagerContainer);

    	return container;
    }

    /**
     * Keeps the items whose type is in the set, in the message's order, and returns an empty list
     * when none match.
     */
    private List<ContentItem> filterItems(EnumSet<ContentItem.ItemType> typeFilter) {
    	List<ContentItem> filtered = new ArrayList<>();

    	for (ContentItem item : message.getItems()) {
    		if (typeFilter.contains(item.getType())) {
    			filtered.add(item);
    		}
    	}

    	return filtered;
    }

    /**
     * Stacks the parts in one centred container: the pager at the top, the image item at y = pager
     * height, and the indicator after a 16dp gap. At density 2, a 300x200 dp message gives a
     * 600x400 px pager. With a 100 px image, the indicator's top margin is 400 + 100 + 32 = 532,
     * and the container height is 400 + 100 + 16 + 32 = 548.
     */
    private void buildLayout() {
    	View pager        = createPager();
    	int pagerWidth    = pager.getLayoutParams().width;
    	int pagerHeight   = pager.getLayoutParams().height;
    	View image        = buildImageItemView();
    	int imageHeight   = image.getLayoutParams().height;
    	View indicator   = createIndicator();

        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (8 * displayMetrics.density));

		params.setMargins(0, pagerHeight + imageHeight + (int) (16 * displayMetrics.density), 0, 0);
        indicator.setLayoutParams(params);

        int indicatorHeight = indicator.getLayoutParams().height;
        int totalHeight = pagerHeight + imageHeight + indicatorHeight + (int) (16 * displayMetrics.density);
        FrameLayout bottomPagerContainer = new FrameLayout(getActivity().getApplicationContext());
        FrameLayout.LayoutParams bottomPagerLayout = new FrameLayout.LayoutParams(pagerWidth, totalHeight);
        bottomPagerLayout.gravity = Gravity.CENTER;

        bottomPagerContainer.setLayoutParams(bottomPagerLayout);

        bottomPagerContainer.addView(pager);
        bottomPagerContainer.addView(image);
        bottomPagerContainer.addView(indicator);

        // onCreateView sets root before calling this method.
        root.addView(bottomPagerContainer);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a SwipeMessage under "message", the fragment returns no view.
        Object msg = getArguments().get("message");

        if (msg == null || (msg instanceof SwipeMessage == false)) {
        	return null;
        }

    	message = (SwipeMessage) msg;
    	// The root must exist before buildLayout runs, because buildLayout adds the banner
    	// container to it.
    	root = buildView(message.getBackground());

    	buildLayout();

    	return root;
	}
}
