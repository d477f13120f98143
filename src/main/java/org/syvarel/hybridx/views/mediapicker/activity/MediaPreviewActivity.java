/*
 * Shows the media list held by the loader singleton as a swipeable pager, starting at the index
 * passed in the launching intent, with a position counter, a crop action, a check toggle and
 * confirm/cancel buttons. Selection state lives in the SelectionMode and SelectionManager
 * singletons rather than in this activity. Every page change, item tap or selection refreshes the
 * bottom bar, crop button, check icon and confirm label from that shared state. A successful crop
 * inserts a new entry before the current item and returns control here through onActivityResult.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import org.syvarel.hybridx.ColorIds;
import org.syvarel.hybridx.DrawableIds;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.util.FileUtils;
import org.syvarel.hybridx.views.picker.adapter.MediaPreviewAdapter;
import org.syvarel.hybridx.views.picker.selection.SelectedMediaHolder;
import org.syvarel.hybridx.views.picker.selection.SelectionManager;
import org.syvarel.hybridx.views.picker.selection.SelectionMode;
import org.syvarel.hybridx.views.picker.loader.MediaLoader;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.imagecropper.CropImageRequest;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.mediapicker.data.MediaFile;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;

public class MediaPreviewActivity extends Activity {

  /**
   * Intent extra keys read in onCreate. A missing position defaults to 0 and a missing preview
   * mode defaults to 1.
   */
  public static final String IMAGE_POSITION = "imagePosition";
  public static final String IMAGE_PRE_MODEL = "imagePreModel";
  private View toolbar;
  private HackyViewPager viewPager;
  private List<MediaFile> mediaFiles;
  private int startPosition = 0;   //传递过来的当前imageView 的位置
  private LinearLayout cropLayout;
  private View selectBar;
  private int previewModel = 1;   //图片预览模式
  // adapter 绑定 list
  private MediaPreviewAdapter previewAdapter;
  /**
   * Flipped by a tap on a page. While true, the top and bottom bars are hidden.
   */
  private boolean fullScreen = false;
  private View backButton;
  private TextView counterText;
  private TextView confirmButton;
  private LinearLayout checkLayout;
  private ImageView checkIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_media_preview);

    toolbar = findViewById(IdRes.layout_top_bar);
    toolbar.setBackgroundResource(ColorIds.preview_top_bar_color);

    backButton = findViewById(IdRes.iv_back);
    backButton.setOnClickListener(this::cancelSelection);

    counterText = findViewById(IdRes.tv_media_count);

    confirmButton = findViewById(IdRes.tv_confirm);
    confirmButton.setOnClickListener(this::confirmSelection);

    viewPager = findViewById(IdRes.view_pager);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Shows a one-based counter, so page 0 of 5 reads "1/5". The mediaFiles field is assigned
        // before the adapter is set, so it is non-null by the time this fires.
        counterText.setText(String.format(Locale.US,"%d/%d",position+1,mediaFiles.size()));

        MediaFile media = mediaFiles.get(position);
        updateCropVisibility(media);
        updateCheckState(media);
        updateSelectVisibility(media);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    selectBar = findViewById(IdRes.layout_bottom_bar);
    cropLayout = findViewById(IdRes.layout_crop);
    cropLayout.setOnClickListener(this::cropCurrent);

    checkLayout = findViewById(IdRes.layout_check);
    checkLayout.setOnClickListener(this::toggleSelection);
    checkIcon = findViewById(IdRes.iv_check);

    // This reference is the list that the loader returned. Later crop results are inserted into
    // this same list object.
    mediaFiles = MediaLoader.getInstance().getMediaFiles();

    startPosition = getIntent().getIntExtra(IMAGE_POSITION, 0);
    previewModel = getIntent().getIntExtra(IMAGE_PRE_MODEL, 1);

    // The start index must be within the list, because mediaFiles.get(startPosition) below throws
    // on an empty list or an out-of-range index.
    counterText.setText(String.format(Locale.US,"%d/%d",startPosition+1,mediaFiles.size()));

    previewAdapter = new MediaPreviewAdapter(this, mediaFiles);
    previewAdapter.setOnItemActionListener(new MediaPreviewAdapter.OnItemActionListener() {
      @Override
      public void onItemClick(View view, int position) {
        fullScreen = !fullScreen;
        toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        // Passing the tapped item lets the bottom bar follow the new fullScreen value: it is
        // hidden in full screen and otherwise shown according to the media type.
        updateSelectVisibility(mediaFiles.get(position));
      }

      @Override
      public void onItemOpen(View view, int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Uses the pager's current item rather than the position argument, then builds a content
        // URI by appending the media id to the external video collection.
        MediaFile currentMedia = mediaFiles.get(viewPager.getCurrentItem());
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + currentMedia.getId());

        intent.setDataAndType(uri, "video/*");
        // Grants read and write access on the URI to every package that can handle the view intent
        // before starting it.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
          String packageName = resolveInfo.activityInfo.packageName;
          grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
      }
    });
    viewPager.setAdapter(previewAdapter);
    viewPager.setCurrentItem(startPosition);

    MediaFile media = mediaFiles.get(startPosition);
    updateConfirmButton();
    updateCropVisibility(media);
    updateCheckState(media);
    updateSelectVisibility(media);
  }

  /**
   * Returns an empty intent, so the caller only sees the cancelled result code.
   */
  private void cancelSelection(View view) {
    this.setResult(RESULT_CANCELED, new Intent());
    finish();
  }

  private void confirmSelection(View view) {
    // In single mode the current page becomes the choice: it is added to the shared selection
    // before returning. In multi mode the selection already built up in SelectionManager is the
    // result, and the returned intent carries no data.
    if (SelectionMode.getInstance().isSingleSelect()) {
      if (mediaFiles != null && mediaFiles.size() > 0) {
        MediaFile selectedMedia = mediaFiles.get(viewPager.getCurrentItem());
        boolean addSuccess = SelectionManager.getInstance().addMedia(selectedMedia);
        Log.d("MediaPreviewActivity","SingleSelectionModel pre :addSuccess ="+addSuccess);
      }
      Intent intent = new Intent();
      this.setResult(Activity.RESULT_OK, intent);
      finish();
    } else {
      setResult(RESULT_OK, new Intent());
      finish();
    }
  }

  private void cropCurrent(View view) {
    MediaFile currentMedia = mediaFiles.get(viewPager.getCurrentItem());
    if (currentMedia.getType() == MediaFile.Type.IMAGE) {
      // Requests a 400 by 400 rectangular crop with guidelines shown. The request code 2012 is
      // matched in onActivityResult. Video items fall through and nothing happens.
      CropImageRequest.fromSource(currentMedia.getUri())
          .setGuidelines(CropImageView.Guidelines.ON)
          .setCropShape(CropImageView.CropShape.RECTANGLE)
          .setCropSize(400, 400)
          .start(this, 2012);

    } else if (currentMedia.getType() == MediaFile.Type.VIDEO) {

    }
  }

  private void toggleSelection(View view) {
    MediaFile currentMedia = mediaFiles.get(viewPager.getCurrentItem());
    // When addMedia reports false, a toast shows the limit from getMaxCount, and the check icon
    // and confirm button are left unchanged.
    boolean isSelected = SelectionManager.getInstance().addMedia(currentMedia);
    if (!isSelected) {
      showToast(String.format(getString(StringRes.picker_select_limit), SelectionManager.getInstance().getMaxCount()));
      return;
    }

    updateCheckState(mediaFiles.get(viewPager.getCurrentItem()));
    updateConfirmButton();
  }

  private void showToast(String message) {
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }


  /**
   * The bottom bar is hidden in full screen, or when showing a video in single-select mode. It is
   * visible in every other case.
   */
  private void updateSelectVisibility(MediaFile currentMedia) {
    if (fullScreen) {
      selectBar.setVisibility(View.GONE);
    } else {
      if (SelectionMode.getInstance().isSingleSelect()
          && currentMedia.getType() == MediaFile.Type.VIDEO) {
        selectBar.setVisibility(View.GONE);
      } else {
        selectBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * In single mode the button is always enabled with the plain label. In multi mode it is disabled
   * at zero selections. With a max of 9 and 3 selected, it is enabled and its label is formatted
   * with 3 and 9. If the selected count exceeds the max, neither branch runs and the button keeps
   * its previous state.
   */
  private void updateConfirmButton() {
    if (SelectionMode.getInstance().isSingleSelect()) {
      confirmButton.setEnabled(true);
      confirmButton.setText(getString(StringRes.picker_action_done));
    } else {
      int maxCount = SelectionManager.getInstance().getMaxCount();
      int selectedCount = SelectionManager.getInstance().getSelectedCount();

      if(selectedCount ==0){
        confirmButton.setEnabled(false);
        confirmButton.setText(getString(StringRes.picker_action_done));
      }else if (selectedCount <= maxCount) {
        confirmButton.setEnabled(true);
        confirmButton.setText(String.format(getString(StringRes.picker_action_done_with_count),
            selectedCount, maxCount));
      }
    }
  }

  /**
   * The crop button is hidden only for videos, so any other type shows it.
   */
  private void updateCropVisibility(MediaFile startMediaFile) {
    if (startMediaFile.getType() == MediaFile.Type.VIDEO) {
      cropLayout.setVisibility(View.GONE);
    } else {
      cropLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * In single mode the check control is hidden. Otherwise the icon reflects whether
   * SelectionManager currently holds this item.
   */
  private void updateCheckState(MediaFile currentMedia) {
    if (SelectionMode.getInstance().isSingleSelect()) {
      checkLayout.setVisibility(View.GONE);
    } else {
      checkLayout.setVisibility(View.VISIBLE);
      if (SelectionManager.getInstance().isSelected(currentMedia)) {
        checkIcon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_checked));
      } else {
        checkIcon.setImageDrawable(getResources().getDrawable(DrawableIds.ic_unchecked));
      }
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    //裁剪返回
    if (requestCode == 2012) {
      // The result is read before the result code is checked, so the error and cancel branch can
      // also delete any output file the cropper produced.
      CropImageView.CropResult result = CropImageRequest.getResult(data);
      if (resultCode == RESULT_OK) {
        if (result != null && result.getUri() != null) {
          // Asks the media scanner to index the cropped file at its result URI.
          Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.getUri());
          sendBroadcast(scanIntent);
          int currentIndex = viewPager.getCurrentItem();
          MediaFile oldMedia = mediaFiles.get(currentIndex);
          // The new entry copies only the URI and the folder id and name from the original. Other
          // fields keep MediaFile's defaults.
          MediaFile newMedia = new MediaFile();
          newMedia.setUri(result.getUri());
          newMedia.setFolderId(oldMedia.getFolderId());
          newMedia.setFolderName(oldMedia.getFolderName());

          // The cropped image is appended directly to the holder's list, without going through
          // SelectionManager.addMedia.
          SelectedMediaHolder.getInstance().getMediaFiles().add(newMedia);
          // Inserting at the current index places the cropped copy in the current slot and pushes
          // the original to index + 1. Re-selecting the same index without animation then shows
          // the crop.
          mediaFiles.add(currentIndex, newMedia);
          previewAdapter.notifyDataSetChanged();
          viewPager.setCurrentItem(currentIndex, false);


          if (SelectionMode.getInstance().isSingleSelect()) {
            // The list has grown by one, so cropping at index 2 of 5 now reads "3/6".
            counterText.setText(String.format(Locale.US,"%d/%d",
                currentIndex + 1, mediaFiles.size()));
          } else {
            counterText.setText(String.format(Locale.US,"%d/%d",
                currentIndex + 1, mediaFiles.size()));

            // Only multi mode has a visible check control and a count-based confirm label to
            // refresh.
            updateCheckState(newMedia);
            updateConfirmButton();
          }


        }
      } else if (resultCode == CropImageActivity.RESULT_ERROR || resultCode == RESULT_CANCELED) {
        // On an error or a cancelled crop, any file already written at the result URI is removed.
        if (result != null && result.getUri() != null) {
          FileUtils.deleteFile(this, result.getUri());
        }
      }
    }
  }
}
