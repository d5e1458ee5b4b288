/*
 * Drives a Minecraft skin gallery: a grid of skin previews with sort orders and favorites, a 3D
 * viewer for the chosen skin, and actions that save the skin as a PNG or write it into Minecraft's
 * data folder. A ViewFlipper holds three panels: onCreate shows child 1, showPreview moves from 1
 * to 2, onBackPressed returns from 2 to 1, backWithAd moves from 1 to 0, and the No button returns
 * from 0 to 1. Taps on preview, back, apply and download first try to show an ad; the wanted
 * action is stored in pendingAction and run by whichever ad callback fires, or at once when no ad
 * is shown. Favorites live in one '|'-separated string kept in PrefsStore and mirrored into the
 * grid adapter as an array. Saving and applying run through SkinSaveTask with currentSkinName, and
 * storage permission results are routed back by two pending flags.
 */
package com.evdetor.halloweenskinsforminecraft;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.appbrain.b;
import com.appbrain.f;
import com.appbrain.i;
import com.appbrain.j;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.grid.AppInitializer;
import com.evdetor.halloweenskinsforminecraft.grid.EndlessScrollListener;
import com.evdetor.halloweenskinsforminecraft.grid.MinecraftInstallChecker;
import com.evdetor.halloweenskinsforminecraft.grid.PrefsStore;
import com.evdetor.halloweenskinsforminecraft.grid.PreviewLoadTask;
import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter;
import com.evdetor.halloweenskinsforminecraft.grid.SkinGridAdapter.SortOrder;
import com.evdetor.halloweenskinsforminecraft.grid.SkinSaveTask;
import com.evdetor.halloweenskinsforminecraft.minecraftskinrender.SkinGLSurfaceView;
import com.evdetor.halloweenskinsforminecraft.minecraftskinrender.SkinImageUtils;
import com.evdetor.halloweenskinsforminecraft.minecraftskinrender.SkinRenderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the UI state that the listeners built in onCreate read and write: skinIndex and
 * currentSkinName for the shown skin, selectedPosition and selectedItemView for the long-pressed
 * cell, favoritesList, and pendingAction for the action waiting on an ad. exportPng,
 * writeCustomSkin, setPreviewBitmap and resetPreview are public and are not called within this
 * class; PreviewLoadTask and SkinSaveTask are constructed with this activity.
 */
public class MainActivity extends AppCompatActivity {

    // Надписи со шрифтом
    private TextView titleText;
    private TextView applyButtonText;
    private TextView downloadButtonText;
    private TextView exitConfirmText;
    private TextView yesButtonText;
    private TextView noButtonText;

    /**
     * The preview load in flight; startPreviewLoad cancels it before replacing it, so
     * initSkinViewer must have created the first one before any load starts.
     */
    private PreviewLoadTask previewTask;

    /**
     * Built in onCreate around flingListener and fed from onTouchEvent.
     */
    private GestureDetector gestureDetector;

    // Обработчик для показа скрытия UI
    private Handler uiHandler;

    // FrameLayout
    private FrameLayout selectedItemView;

    // Вьюшка для переключения между вьюшками в произвольном порядке
    private ViewFlipper viewFlipper;

    // Кнопки
    private View prevSkinButton;
    private View nextSkinButton;

    // Адаптер скинов
    private SkinGridAdapter skinAdapter;

    // Секции скинов
    private GridView skinGrid;

    // Сброллинг (бесконечная прокрутка)
    private EndlessScrollListener scrollListener;
    /**
     * Saved first-visible grid position per sort order, slot 0 for NEWEST, 1 for OLDEST and 2 for
     * FAVORITES, so each order returns to where the user left it.
     */
    private int[] sortScrollPositions;
    /**
     * True until the spinner's first onItemSelected call, which is skipped so the initial
     * selection neither re-sorts nor scrolls the grid.
     */
    private boolean firstLoad = true;

    // Переменные для скачивания
    public ProgressDialog progressDialog;

    // Флаги ожидания результата запроса разрешения
    private boolean pendingDownloadPermission = false;
    /**
     * Both permission requests use request code 1, so onRequestPermissionsResult tells the
     * download and apply paths apart only by which of these two flags is set.
     */
    private boolean pendingApplyPermission = false;

    // Текущий элемент меню
    private int selectedPosition = 0;

    // Переменные для просмотра скинов
    private SkinGLSurfaceView skinViewer;
    /**
     * Its model's rotation is reset in showPreview, and its bitmap is swapped by setPreviewBitmap
     * and resetPreview.
     */
    private SkinRenderer skinRenderer;
    // Индекс текущего скина
    private int skinIndex = 0;

    /**
     * Name of the skin being viewed; the save paths pass it to SkinSaveTask and exportPng uses it
     * as the PNG file name, so showPreview or a chevron click must have set it before apply or
     * download.
     */
    private String currentSkinName = "";

    // Список избранного
    private String favoritesList = "";

    private Bitmap pendingBitmap;

    // Счетчик нажатий на скины
    private int clickCount = -1;

    // Реклама при нажатии на кнопку Назад
    private i backAd;

    // Реклама при просмотре модельки скина
    private i previewAd;

    // Реклама при Установке / Скачивании
    private i applyDownloadAd;

    /**
     * Тип отложенного действия
     */
    private enum PendingAction {
        /**
         * NONE means no ad is waiting; each other value names the action that the ad callbacks run
         * once the ad ends.
         */
        PREVIEW, DOWNLOAD, APPLY, BACK, NONE
    }

    /**
     * Set just before an ad is shown and reset to NONE by the callback that runs the action; being
     * a single field, it holds at most one waiting action, and a new tap overwrites an unfinished
     * one.
     */
    private PendingAction pendingAction = PendingAction.NONE;

    /*
        Detect a touch event and see if user scrolled down. If he did, show the system UI.
    */
    GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        // Acts only below KitKat, where onCreate sets plain HIDE_NAVIGATION instead of immersive
        // mode; on newer versions it returns false and leaves the gesture unhandled.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Start Y minus end Y, so a positive value means the finger ended higher on the
                // screen than it began; for example a fling from y=600 to y=450 gives 150 and
                // passes both checks.
                float diffY = e1.getY() - e2.getY();
                if (diffY > 0)  // scrolled down
                    if (diffY > 100) { // greater than 100 pixels
                        // Show UI. This will clear any leftover flags from the hide system ui runnable
                        uiHandler.removeCallbacks(hideSystemUiRunnable);
                        // Clearing all flags brings the navigation bar back; the pending hide is
                        // removed first so the 2-second timer restarts from this fling rather than
                        // firing early from an older one.
                        getWindow().getDecorView().setSystemUiVisibility(0);

                        // Post delayed runnable to hide system ui after 2 seconds.
                        uiHandler.postDelayed(hideSystemUiRunnable, 2000);

                    }
                // On these versions every fling is reported as consumed, even one under the
                // 100-pixel threshold.
                return true;
            }
            return false;
        }
    };

    /**
     * Re-hides only the navigation bar; flingListener posts it with a delay on pre-KitKat devices.
     */
    Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    /**
     * Steps back one panel: from child 1 it goes through backWithAd, from child 2 it returns to
     * child 1 without an ad, and from child 0 the default handling runs, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getDisplayedChild() > 0) {
            if (viewFlipper.getDisplayedChild() == 1) {
                backWithAd();
            } else {
                // Right-side animations mirror the left-side ones used when moving forward.
                viewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
                viewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
                viewFlipper.showPrevious();
                // After leaving the viewer panel, the GL view is hidden and switched to on-demand
                // rendering, so it stops drawing every frame.
                if (viewFlipper.getDisplayedChild() == 1) {
                    skinViewer.setVisibility(View.INVISIBLE);
                    skinViewer.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Список всплывающего меню (Добавить в избранное / Убрать из избранного)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by title text, since onCreateContextMenu adds both options with the
        // same item id, the grid's view id; the target is the cell whose position onItemLongClick
        // stored just before the menu opened.
        if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.add_to_favorites_menu))) {
            addFavorite(skinAdapter.getItem(selectedPosition));
            return true;
        } else if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.remove_from_favorites_menu))) {
            removeFavorite(skinAdapter.getItem(selectedPosition));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters here: the spinner listener is attached before skinAdapter, skinGrid and
     * scrollListener exist, and the firstLoad guard skips its first callback so those fields are
     * only read on later selections; initSkinViewer must run before any tap can reach
     * startPreviewLoad; ads are set up last and only after a 250 ms delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Делаем окно на весь экран
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created on the main thread, so the hide runnable it posts runs there too.
        uiHandler = new Handler();
        gestureDetector = new GestureDetector(this, flingListener);
        // KitKat and later get sticky immersive full screen; earlier versions only hide the
        // navigation bar and rely on flingListener to show it and hide it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            final View decorView = getWindow().getDecorView();
            // Whenever something clears the FULLSCREEN bit, the whole flag set is applied again,
            // so the window does not stay out of full screen.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Если полноэкранный режим сброшен, скрываем системные панели снова
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            });
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        f.a(this);

        // Flags
        pendingAction = PendingAction.NONE;
        firstLoad = true;

        // Starting at -1 makes the first grid tap raise the counter to 0, a multiple of 3, so the
        // first preview goes through previewWithAd.
        clickCount = -1;

        // Позиции списков при сортировке
        sortScrollPositions = new int[]{0, 0, 0};// [Дата по убыванию, дата по возрастанию, Избранное]

        // Спиннер
        final Spinner spinner = findViewById(R.id.sort_by_spinner);

        // The custom adapter applies the font from minecraft_evenings.otf to both the closed
        // spinner and its drop-down rows.
        ArrayAdapter<String> adapter = new TypefaceArrayAdapter(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.sort_by_array)));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call comes from the spinner's initial selection; skipping it leaves
                // the adapter's default order and scroll untouched.
                if (!firstLoad) {
                    if (skinAdapter.getSortOrder() == SortOrder.NEWEST) {
                        // Remembers where the outgoing order was scrolled before switching; for
                        // example, leaving NEWEST with row 40 at the top stores 40 in slot 0.
                        sortScrollPositions[0] = skinGrid.getFirstVisiblePosition();
                    }
                    if (skinAdapter.getSortOrder() == SortOrder.OLDEST) {
                        sortScrollPositions[1] = skinGrid.getFirstVisiblePosition();
                    }
                    if (skinAdapter.getSortOrder() == SortOrder.FAVORITES) {
                        sortScrollPositions[2] = skinGrid.getFirstVisiblePosition();
                    }

                    // Positions follow the entries of sort_by_array: 0 newest, 1 oldest, 2
                    // favorites; any other position leaves the order unchanged.
                    if (position == 0) {
                        skinAdapter.setSortOrder(SortOrder.NEWEST);
                    } else if (position == 1) {
                        skinAdapter.setSortOrder(SortOrder.OLDEST);
                    } else if (position == 2) {
                        skinAdapter.setSortOrder(SortOrder.FAVORITES);
                        // The favorites are split again from favoritesList each time this order is
                        // chosen, so the adapter gets the stored names in their stored order, or
                        // null when the list is empty.
                        String[] favorites = null;
                        if (favoritesList != null && !favoritesList.isEmpty()) {
                            String cleanFavoritesList = favoritesList.trim();
                            favorites = cleanFavoritesList.split("\\|");
                        }
                        skinAdapter.setFavorites(favorites);
                    }

                    // The scroll listener is given the same order as the adapter before the data
                    // set is refreshed.
                    scrollListener.setSortOrder(skinAdapter.getSortOrder());
                    skinAdapter.notifyDataSetChanged();
                    if (skinAdapter.getSortOrder() == SortOrder.NEWEST) {
                        // Returns to the saved position of the incoming order over 25 ms;
                        // continuing the example, switching back to NEWEST scrolls to row 40,
                        // while an order never visited starts at 0.
                        skinGrid.smoothScrollToPositionFromTop(sortScrollPositions[0], 0, 25);
                    }
                    if (skinAdapter.getSortOrder() == SortOrder.OLDEST) {
                        skinGrid.smoothScrollToPositionFromTop(sortScrollPositions[1], 0, 25);
                    }
                    if (skinAdapter.getSortOrder() == SortOrder.FAVORITES) {
                        skinGrid.smoothScrollToPositionFromTop(sortScrollPositions[2], 0, 25);
                    }
                }
                firstLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Шрифт
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "minecraft_evenings.otf");

        // Предпросмотр скинов (основная секция)
        skinGrid = findViewById(R.id.skinsPreviewsGridView);
        skinAdapter = new SkinGridAdapter(this, typeFace);
        skinGrid.setAdapter(skinAdapter);
        skinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View parentView, int position, long id) {
                // The grid position becomes skinIndex, through which showPreview and the chevron
                // buttons read the skin name.
                skinIndex = position;

                // Counting from -1, taps 1, 4 and 7 bring the counter to 0, 3 and 6, the multiples
                // of 3, and go through previewWithAd; the other taps open the viewer directly.
                clickCount++;

                // Каждое третье нажатие - с рекламой
                if (clickCount % 3 == 0) {
                    previewWithAd();
                } else {
                    showPreview();
                }

            }
        });

        // Сброллинг (бесконечная прокрутка)
        scrollListener = new EndlessScrollListener(5) {
            // More items are requested only while the adapter holds fewer than its maximum, so
            // reaching the end of the catalog stops further loading.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Если все равно не достигли максимум
                if (skinAdapter.getCount() < skinAdapter.getMaxCount()) {
                    skinAdapter.loadMore();
                }
            }
        };
        skinGrid.setOnScrollListener(scrollListener);
        // При долгом нажатии записываем в атрибуты текущую вьюшку и позицию
        skinGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored so that addFavorite and removeFavorite can toggle the favorite icon on
                // this exact cell after the context menu choice.
                selectedItemView = (FrameLayout) view;
                selectedPosition = position;
                // Returning false leaves the long press unconsumed, so the context menu registered
                // for the grid still opens.
                return false;
            }
        });
        // Длинный тап
        registerForContextMenu(skinGrid);

        // Заголовок скина
        titleText = findViewById(R.id.skinTitle);
        titleText.setTypeface(typeFace);
        // Надпись на кнопке "Установить"
        applyButtonText = findViewById(R.id.applyButtonTextView);
        applyButtonText.setTypeface(typeFace);
        // Надпись на кнопке "Скачать"
        downloadButtonText = findViewById(R.id.downloadButtonTextView);
        downloadButtonText.setTypeface(typeFace);
        // Надпись-вопрос (Уверены, что хотите выйти)
        exitConfirmText = findViewById(R.id.exitConfirmText);
        exitConfirmText.setTypeface(typeFace);
        // Надпись на кнопе "Да"
        yesButtonText = findViewById(R.id.yesButtonTextView);
        yesButtonText.setTypeface(typeFace);
        // Надпись на кнопке "Нет"
        noButtonText = findViewById(R.id.noButtonTextView);
        noButtonText.setTypeface(typeFace);

        // Клик на кнопку "Да"
        yesButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // И выходим
                finish();
            }
        });

        // Клик на кнопку "Нет"
        noButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only on child 0 and moves forward to child 1; the banner that goBackToList
                // shows with the same argument 256 is hidden here, and any exception from that ad
                // call is ignored.
                if (viewFlipper.getDisplayedChild() == 0) {
                    viewFlipper.setInAnimation(MainActivity.this, R.anim.view_transition_in_left);
                    viewFlipper.setOutAnimation(MainActivity.this, R.anim.view_transition_out_left);
                    viewFlipper.showNext();

                    // Скрываем баннер
                    try {
                        Appodeal.hide(MainActivity.this, 256);
                    } catch (Exception e) {
                    }

                    HalloweenSkinsForMinecraftApp.hasGdprConsent(getApplicationContext());

                }
            }
        });

        // Переключатель панелей
        viewFlipper = findViewById(R.id.viewFlipperPanel);
        // Starts on child 1 rather than 0, so one step back reaches child 0 and one step forward
        // reaches the viewer.
        viewFlipper.setDisplayedChild(1);

        // Кнопки предыдущего/следующего скина
        // Предыдущий скин
        prevSkinButton = findViewById(R.id.prevSkin);
        // Walks backwards past entries the adapter reports as hidden names, stopping at index 0;
        // for example, from index 3 with index 2 hidden it lands on 1 and loads that skin. If the
        // walk ends on a hidden entry at index 0, skinIndex still moves there but the title and
        // model stay as they were.
        prevSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // В начале проверяем есть ли на что уменьшать
                if (skinIndex > 0) {
                    // Уменьшаем
                    skinIndex--;
                    // Тянем название скина
                    currentSkinName = skinAdapter.getItem(skinIndex);
                    // Если это пустой скин
                    while (skinAdapter.isHiddenName(currentSkinName) && skinIndex > 0) {
                        skinIndex--;
                        currentSkinName = skinAdapter.getItem(skinIndex);
                    }

                    if (!skinAdapter.isHiddenName(currentSkinName)) {
                        titleText.setText(currentSkinName);
                        startPreviewLoad(currentSkinName);
                    }
                }
                // The chevron backgrounds are updated on each click: the left one is disabled at
                // the first index, and the right one is enabled whenever a later index exists.
                if (skinIndex == 0) {
                    prevSkinButton.setBackgroundResource(R.drawable.shevron_selector_disabled);
                }
                // Включаем кнопку "Следующий скин"
                if (skinIndex < skinAdapter.getMaxCount() - 1) {
                    nextSkinButton.setBackgroundResource(R.drawable.shevron_selector);
                }
            }
        });

        // Следующий скин
        nextSkinButton = findViewById(R.id.nextSkin);
        // Mirrors the previous button, bounded by getMaxCount() - 1 rather than by the number of
        // loaded items; hidden entries are skipped forward, and if the walk ends on a hidden last
        // entry nothing new is shown.
        nextSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // В начале проверяем есть ли на что увеличивать
                if (skinIndex < skinAdapter.getMaxCount() - 1) {
                    // Увеличиваем
                    skinIndex++;
                    // Тянем название скина
                    currentSkinName = skinAdapter.getItem(skinIndex);
                    // Если это пустой скин
                    while (skinAdapter.isHiddenName(currentSkinName) && skinIndex < skinAdapter.getMaxCount() - 1) {
                        skinIndex++;
                        currentSkinName = skinAdapter.getItem(skinIndex);
                    }

                    if (!skinAdapter.isHiddenName(currentSkinName)) {
                        titleText.setText(currentSkinName);
                        startPreviewLoad(currentSkinName);
                    }
                }
                if (skinIndex == skinAdapter.getMaxCount() - 1) {
                    nextSkinButton.setBackgroundResource(R.drawable.shevron_selector_disabled);
                }
                // Включаем кнопку "Предыдущего скина"
                if (skinIndex > 0) {
                    prevSkinButton.setBackgroundResource(R.drawable.shevron_selector);
                }
            }
        });

        // Кнока "Установить"
        applyButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply and download both go through their ad wrappers, which end in checkAndApply
                // or downloadSkin.
                applyWithAd();
            }
        });

        // Кнока "Скачать"
        downloadButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadWithAd();
            }
        });

        // Creates previewTask and the renderer before any grid tap can reach showPreview.
        initSkinViewer();
        initAds();

        // The two numbers are passed to RateThisApp as they stand.
        RateThisApp.setConfig(new RateThisApp.RateConfig(2, 5));
    }

    /**
     * Offers exactly one of the two items, depending on whether the long-pressed skin's name is an
     * element of the stored '|'-separated list; onContextItemSelected then matches on that title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        String currentSkinName = skinAdapter.getItem(selectedPosition);
        // Names are matched whole, so "Ghost" is not taken for "Ghost_King".
        if (!Arrays.asList(favoritesList.split("\\|")).contains(currentSkinName)) {
            menu.add(0, v.getId(), 0, getResources().getString(R.string.add_to_favorites_menu));
        } else {
            menu.add(0, v.getId(), 0, getResources().getString(R.string.remove_from_favorites_menu));
        }
    }

    /**
     * Создание и показ диалога с загрузкой
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a horizontal progress dialog running from 0 to 100, keeps it in the public
        // progressDialog field where code outside this method can reach it, and shows it before
        // returning; it is cancelable.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_download));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Because both requests use code 1, the flags decide the branch; each flag is cleared before
     * its result is checked, so a denied permission leaves nothing pending. A grant for download
     * repeats the folder steps of startDownloadCheck and saves with SkinSaveTask(this, false); a
     * grant for apply starts SkinSaveTask(this, true) through startDownload.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (pendingDownloadPermission) {
            pendingDownloadPermission = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Пытаемся создать папку
                createSkinFolder();

                // The folder path is rebuilt from the external storage root here, because
                // createSkinFolder returns nothing.
                String dir = Environment.getExternalStorageDirectory() + File.separator + "Halloween Skins For Minecraft" + File.separator;
                File folder = new File(dir);
                // Если папка существует
                if (folder.exists()) {
                    // то запускаем загрузку
                    new SkinSaveTask(this, false).execute(currentSkinName);
                } else {
                    // 000002 marks a folder still missing after a granted permission; the other
                    // download codes are 000003 for an exception while creating the folder, 000004
                    // and 000005 for a missing folder on the two branches of startDownloadCheck,
                    // and 000006 for a write failure in exportPng.
                    showDownloadError("000002");
                }
            }
        }

        if (pendingApplyPermission) {
            pendingApplyPermission = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            }
        }
    }

    /**
     * The server refresh runs on every return to the foreground, not only on first launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppInitializer.refreshServers(this.getApplicationContext());
    }

    /**
     * Favorites are reloaded from PrefsStore on each start, so the adapter's array matches the
     * stored string even after the activity was stopped; RateThisApp then records the launch and
     * may show its prompt.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Читаем избранное
        favoritesList = PrefsStore.getString(this, getResources().getString(R.string.pref_key_favorites), "");

        // Same split as in the spinner and the favorites methods; an empty stored string gives
        // null rather than an array.
        String[] favorites = null;
        if (favoritesList != null && !favoritesList.isEmpty()) {
            String cleanFavoritesList = favoritesList.trim();
            favorites = cleanFavoritesList.split("\\|");
        }

        // Обновить список избранного в адаптере
        skinAdapter.setFavorites(favorites);

        RateThisApp.recordLaunch(this);
        RateThisApp.showIfDue(this);
    }

    /**
     * Passes each touch that reaches the activity to the fling detector, then keeps the default
     * handling; touches consumed by child views never arrive here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    /**
     * When focus returns, for example after a dialog or an ad, the same flags that onCreate set
     * for the current API level are applied again.
     */
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    /**
     * Each load uses a new PreviewLoadTask and cancels the previous one first; since previewTask
     * is first created in initSkinViewer, this must not run before that.
     */
    private void startPreviewLoad(String name) {
        previewTask.cancel(true);
        previewTask = new PreviewLoadTask(this);
        previewTask.execute(name);
    }

    // Убрать скин из избранного
    private void removeFavorite(String skinName) {
        // Получаем значения списка из настроек
        favoritesList = PrefsStore.getString(MainActivity.this, getResources().getString(R.string.pref_key_favorites), "");

        // Удаляем скин из списка, сравнивая имена целиком
        List<String> names = new ArrayList<String>(Arrays.asList(favoritesList.split("\\|")));
        // removeAll drops every entry equal to the name, so removing A turns "A|B|A" into "B",
        // while "AB" would be kept because names are compared whole.
        names.removeAll(Arrays.asList(skinName));
        // An emptied list joins to an empty string, and the check below then hands null to the
        // adapter.
        favoritesList = TextUtils.join("|", names);

        String[] favorites = null;
        if (favoritesList != null && !favoritesList.isEmpty()) {
            String cleanFavoritesList = favoritesList.trim();
            favorites = cleanFavoritesList.split("\\|");
        }
        // Обновляем список избранного
        skinAdapter.setFavorites(favorites);

        // Сохраняем список избранного
        PrefsStore.putString(this, getResources().getString(R.string.pref_key_favorites), favoritesList);

        Toast.makeText(this, R.string.remove_from_favorites_success, Toast.LENGTH_LONG).show();

        // Only the icon in the cell stored by the last long press is changed here.
        if (selectedItemView != null) {
            selectedItemView.findViewById(R.id.favImage).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Запуск скачивания скина
     */
    private void startDownload() {
        // The true flag marks the apply path; the download paths build SkinSaveTask with false.
        new SkinSaveTask(this, true).execute(currentSkinName);
    }

    /**
     * Проверка на разрешение и запуск установки скина на минкрафт
     */
    private void checkAndApply() {
        // Minecraft must be installed first; then, on Android M and later, a missing write
        // permission is requested with pendingApplyPermission set so that the result resumes at
        // startDownload, while older versions skip the check.
        boolean isMcInstalled = MinecraftInstallChecker.isMinecraftInstalled(this);

        if (isMcInstalled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Проверяем разрешение на доступ к файлам
                if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Запускаем процесс скачивания
                    startDownload();
                } else {
                    pendingApplyPermission = true;
                    //Получаем разрешение на доступ к файлам
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                startDownload();
            }
        } else {
            // Сообщаем о необходимости установки
            Toast.makeText(this, R.string.minecraft_not_installed_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the banner with argument 256 again and steps the flipper back one child; it is the
     * BACK action of all ad paths except the back-ad Runnable set in initAds, which steps back
     * without touching the banner.
     */
    private void goBackToList() {
        // Показываем баннер
        try {
            Appodeal.show(this, 256);
        } catch (Exception e) {
        }

        viewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
        viewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
        viewFlipper.showPrevious();
    }

    /**
     * Скачивание скина без рекламы
     */
    private void downloadSkin() {
        // Runs the download with no ad; the ad callbacks and the fallbacks of downloadWithAd call
        // it for the DOWNLOAD action.
        startDownloadCheck();
    }

    /**
     * Отображение модельки
     */
    private void showPreview() {
        // Передаем название скина
        currentSkinName = skinAdapter.getItem(skinIndex);

        // Начинаем загрузку скина на модельку
        startPreviewLoad(currentSkinName);

        // Сбрасываем поворот модельки
        skinRenderer.model.setRotation(0f, 0f, 0f);

        // Отображаем модельку
        skinViewer.setVisibility(View.VISIBLE);
        // Continuous rendering is switched on only while the viewer is shown; onBackPressed
        // switches it back to on-demand.
        skinViewer.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // The flipper moves only from child 1; called on any other panel, the new skin still loads
        // but the title and panel stay as they are.
        if (viewFlipper.getDisplayedChild() == 1) {
            // Задаем название
            titleText.setText(currentSkinName);
            // Если текущий скин - единственный
            if (skinIndex == 0 && skinIndex == skinAdapter.getMaxCount() - 1) {
                // With exactly one skin both chevrons are disabled; otherwise their backgrounds
                // keep the state that the last previous or next click left.
                prevSkinButton.setBackgroundResource(R.drawable.shevron_selector_disabled);
                nextSkinButton.setBackgroundResource(R.drawable.shevron_selector_disabled);
            }
            // Отображаем страницу
            viewFlipper.setInAnimation(MainActivity.this, R.anim.view_transition_in_left);
            viewFlipper.setOutAnimation(MainActivity.this, R.anim.view_transition_out_left);
            viewFlipper.showNext();
        }
    }

    /**
     * Метод запуска скачивания
     * (Проверяем разрешение и запускаем скачивание  )
     * Этот метод упврялет скачиванием скина на устройство
     * если <= 22 версия, то сразу скачиваем
     * если 23, то проверяем разрешение на доступ к файлам и скачиваем, если оно получено
     * в противном случае получаем разрешение на доступ к файлам
     */
    private void startDownloadCheck() {
        // On each branch the save starts only if the folder exists after createSkinFolder, and
        // each branch has its own error code; on M and later, a missing permission sets
        // pendingDownloadPermission and defers the rest to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Пытаемся создать папку
                createSkinFolder();

                String dir = Environment.getExternalStorageDirectory() + File.separator + "Halloween Skins For Minecraft" + File.separator;
                File folder = new File(dir);
                // Если папка существует
                if (folder.exists()) {
                    // то запускаем загрузку
                    new SkinSaveTask(this, false).execute(currentSkinName);
                } else {
                    showDownloadError("000004");
                }
            } else {
                pendingDownloadPermission = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            // Проверяем на существование папки для скинов
            String dir = Environment.getExternalStorageDirectory() + File.separator + "Halloween Skins For Minecraft" + File.separator;
            File folder = new File(dir);
            // Если папки не существует
            if (!folder.exists()) {
                // Пытаемся создать папку
                createSkinFolder();
            }
            // Если он существует
            if (folder.exists()) {
                // то запускаем загрузку
                new SkinSaveTask(this, false).execute(currentSkinName);
            } else {
                showDownloadError("000005");
            }
        }
    }

    /**
     * Инициализация рекламы
     */
    private void initAds() {

        // Добавление рекламы происходит через 250 милисекунд
        new Handler().postDelayed(new Runnable() {
            // Runs 250 ms after onCreate on the main-thread Handler, so until then backAd,
            // previewAd and applyDownloadAd are null and the wrapper methods skip them. Each of
            // the three i instances gets a Runnable that runs the waiting action, clears
            // pendingAction and repeats the a(this) call made at setup.
            @Override
            public void run() {

                // Согласие пользователя на таргетированную рекламу
                boolean consent = HalloweenSkinsForMinecraftApp.hasGdprConsent(getApplicationContext());

                // Реклама при возврате к списку
                MainActivity.this.backAd = i.b();
                MainActivity.this.backAd.a(b.f);
                // After the AppBrain ad, the detail panel is left, and backAd.a(this) is called again as
                // done after each ad.
                MainActivity.this.backAd.a(new Runnable() {
                    @Override
                    public void run() {
                        pendingAction = PendingAction.NONE;
                        viewFlipper.setInAnimation(MainActivity.this, R.anim.view_transition_in_right);
                        viewFlipper.setOutAnimation(MainActivity.this, R.anim.view_transition_out_right);
                        viewFlipper.showPrevious();
                        backAd.a(MainActivity.this);
                    }
                });
                // The j listeners here and below are all empty; only the Runnables react to the ad
                // flow.
                MainActivity.this.backAd.a(new j() {
                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void a(boolean value) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void a(j.a reason) {
                    }

                    @Override
                    public void a() {
                    }
                });
                MainActivity.this.backAd.a(MainActivity.this);

                // Теперь реклама при просмотре модельки скина
                MainActivity.this.previewAd = i.b();
                MainActivity.this.previewAd.a(b.j);
                // Runs the waiting preview, then repeats the a(this) call.
                MainActivity.this.previewAd.a(new Runnable() {
                    @Override
                    public void run() {
                        pendingAction = PendingAction.NONE;
                        showPreview();
                        previewAd.a(MainActivity.this);
                    }
                });
                MainActivity.this.previewAd.a(new j() {
                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void a(boolean value) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void a(j.a reason) {
                    }

                    @Override
                    public void a() {
                    }
                });
                MainActivity.this.previewAd.a(MainActivity.this);

                // Теперь реклама при Установке / Скачивании
                MainActivity.this.applyDownloadAd = i.b();
                MainActivity.this.applyDownloadAd.a(b.k);
                // Only APPLY and DOWNLOAD are run here; pendingAction is cleared afterwards
                // whatever value it held.
                MainActivity.this.applyDownloadAd.a(new Runnable() {
                    @Override
                    public void run() {
                        // После чего выясняем, что хотел пользователь и запускаем
                        // Если он хотел установить
                        if (pendingAction == PendingAction.APPLY) {
                            // Запускаем
                            checkAndApply();
                        }
                        // Если он хотел скачать
                        if (pendingAction == PendingAction.DOWNLOAD) {
                            // Запускаем
                            downloadSkin();
                        }
                        pendingAction = PendingAction.NONE;
                        applyDownloadAd.a(MainActivity.this);
                    }
                });
                MainActivity.this.applyDownloadAd.a(new j() {
                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void a(boolean value) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void a(j.a reason) {
                    }

                    @Override
                    public void a() {
                    }
                });
                MainActivity.this.applyDownloadAd.a(MainActivity.this);

                // Инициализация баннера Appodeal
                Appodeal.setBannerViewId(R.id.appodealBannerView);
                // All banner callbacks are empty.
                Appodeal.setBannerCallbacks(new BannerCallbacks() {
                    @Override
                    public void onBannerLoaded(int height, boolean isPrecache) {
                    }

                    @Override
                    public void onBannerFailedToLoad() {
                    }

                    @Override
                    public void onBannerShown() {
                    }

                    @Override
                    public void onBannerShowFailed() {
                    }

                    @Override
                    public void onBannerClicked() {
                    }

                    @Override
                    public void onBannerExpired() {
                    }
                });

                // Инициализация полноэкранной рекламы Appodeal
                Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                    @Override
                    public void onInterstitialLoaded(boolean isPrecache) {
                    }

                    @Override
                    public void onInterstitialFailedToLoad() {
                    }

                    @Override
                    public void onInterstitialShown() {
                    }

                    // A failed show still runs the tapped action at once; the same four-way
                    // dispatch is repeated in onInterstitialClosed, onRewardedVideoShowFailed and
                    // onRewardedVideoClosed, so all four copies must change together.
                    @Override
                    public void onInterstitialShowFailed() {
                        // runOnUiThread makes the view and flipper changes run on the UI thread,
                        // whichever thread the callback arrives on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * После чего выясняем, что хотел пользователь и запускаем
                                 */

                                // Если он хотел скачать
                                if (pendingAction == PendingAction.DOWNLOAD) {
                                    // Запускаем
                                    downloadSkin();
                                }
                                // Если он хотел установить
                                if (pendingAction == PendingAction.APPLY) {
                                    // Запускаем
                                    checkAndApply();
                                }
                                // Если он хотел просмотреть
                                if (pendingAction == PendingAction.PREVIEW) {
                                    // Запускаем
                                    showPreview();
                                }
                                // Если он хотел уйти
                                if (pendingAction == PendingAction.BACK) {
                                    // Запускаем
                                    goBackToList();
                                }
                                pendingAction = PendingAction.NONE;
                            }
                        });
                    }

                    @Override
                    public void onInterstitialClicked() {
                    }

                    @Override
                    public void onInterstitialClosed() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * После чего выясняем, что хотел пользователь и запускаем
                                 */

                                // Если он хотел скачать
                                if (pendingAction == PendingAction.DOWNLOAD) {
                                    // Запускаем
                                    downloadSkin();
                                }
                                // Если он хотел установить
                                if (pendingAction == PendingAction.APPLY) {
                                    // Запускаем
                                    checkAndApply();
                                }
                                // Если он хотел просмотреть
                                if (pendingAction == PendingAction.PREVIEW) {
                                    // Запускаем
                                    showPreview();
                                }
                                // Если он хотел уйти
                                if (pendingAction == PendingAction.BACK) {
                                    // Запускаем
                                    goBackToList();
                                }
                                pendingAction = PendingAction.NONE;
                            }
                        });
                    }

                    @Override
                    public void onInterstitialExpired() {
                    }
                });

                // Инициализация видеорекламы Appodeal
                Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                    @Override
                    public void onRewardedVideoLoaded(boolean isPrecache) {
                    }

                    @Override
                    public void onRewardedVideoFailedToLoad() {
                    }

                    @Override
                    public void onRewardedVideoShown() {
                    }

                    @Override
                    public void onRewardedVideoShowFailed() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * После чего выясняем, что хотел пользователь и запускаем
                                 */

                                // Если он хотел скачать
                                if (pendingAction == PendingAction.DOWNLOAD) {
                                    // Запускаем
                                    downloadSkin();
                                }
                                // Если он хотел установить
                                if (pendingAction == PendingAction.APPLY) {
                                    // Запускаем
                                    checkAndApply();
                                }
                                // Если он хотел просмотреть
                                if (pendingAction == PendingAction.PREVIEW) {
                                    // Запускаем
                                    showPreview();
                                }
                                // Если он хотел уйти
                                if (pendingAction == PendingAction.BACK) {
                                    // Запускаем
                                    goBackToList();
                                }
                                pendingAction = PendingAction.NONE;
                            }
                        });
                    }

                    @Override
                    public void onRewardedVideoFinished(double amount, String currency) {
                    }

                    @Override
                    public void onRewardedVideoClosed(boolean finished) {
                        // Only a finished video runs the action; a video closed early runs nothing
                        // and leaves pendingAction set until the next tap overwrites it.
                        if (finished) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    /*
                                     * После чего выясняем, что хотел пользователь и запускаем
                                     */

                                    // Если он хотел скачать
                                    if (pendingAction == PendingAction.DOWNLOAD) {
                                        // Запускаем
                                        downloadSkin();
                                    }
                                    // Если он хотел установить
                                    if (pendingAction == PendingAction.APPLY) {
                                        // Запускаем
                                        checkAndApply();
                                    }
                                    // Если он хотел просмотреть
                                    if (pendingAction == PendingAction.PREVIEW) {
                                        // Запускаем
                                        showPreview();
                                    }
                                    // Если он хотел уйти
                                    if (pendingAction == PendingAction.BACK) {
                                        // Запускаем
                                        goBackToList();
                                    }
                                    pendingAction = PendingAction.NONE;
                                }
                            });
                        }
                    }

                    @Override
                    public void onRewardedVideoExpired() {
                    }

                    @Override
                    public void onRewardedVideoClicked() {
                    }
                });

                Appodeal.set728x90Banners(true);
                Appodeal.setMrecViewId(R.id.appodealMrecView);
                Appodeal.muteVideosIfCallsMuted(true);
                Appodeal.disableLocationPermissionCheck();
                // consent is the value read from hasGdprConsent at the start of this runnable; the
                // banner is shown right after initialization.
                Appodeal.initialize(MainActivity.this, "YOUR_APPODEAL_APP_KEY", 391, consent);

                // Показываем баннер
                Appodeal.show(MainActivity.this, 64);
            }

        }, 250);
    }

    // Инициализация просмотра скина и рендера
    private void initSkinViewer() {
        // The renderer starts with the raw nullskin texture, the same one that resetPreview
        // restores.
        previewTask = new PreviewLoadTask(this);

        // Инициализация рендера
        skinViewer = findViewById(R.id.skinGLSurfaceView);
        skinRenderer = new SkinRenderer(this, R.raw.nullskin, false);

        // 8 bits per RGBA channel with a 16-bit depth buffer and no stencil; together with the
        // translucent surface format and setZOrderOnTop, the alpha channel lets the model draw
        // over the panel behind it.
        skinViewer.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        skinViewer.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        skinViewer.setZOrderOnTop(true);
        skinViewer.attachRenderer(skinRenderer, getResources().getDisplayMetrics().density);
        // On-demand rendering until showPreview switches to continuous.
        skinViewer.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Animation is switched on once here; rotation is reset per skin in showPreview.
        skinRenderer.model.setAnimated(true);
    }

    /**
     * Создание папки со скинами, если таковая не имеется
     */
    private void createSkinFolder() {
        // An exception becomes download error 000003, but a false result from mkdir is not
        // reported here; callers check exists() afterwards instead.
        try {
            String dir = Environment.getExternalStorageDirectory() + File.separator + "Halloween Skins For Minecraft" + File.separator;
            File folder = new File(dir);
            if (!folder.exists()) {
                // mkdir creates only the last path element, so the external storage root must
                // already exist.
                folder.mkdir();
            }

        } catch (Exception e) {
            showDownloadError("000003");
        }
    }

    /**
     * Установка скина
     */
    private void applyWithAd() {
        // Tries a rewarded video, then an Appodeal interstitial, then applyDownloadAd, then no ad.
        // pendingAction is set before each show so that the closing callback knows what to run;
        // when applyDownloadAd.b(this) returns false or anything throws, the flag is cleared and
        // checkAndApply runs immediately.
        try {
            // Сначала видеореклама Appodeal
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                pendingAction = PendingAction.APPLY;
                Appodeal.show(MainActivity.this, Appodeal.REWARDED_VIDEO);
            }
            // Затем полноэкранная реклама Appodeal
            else if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                pendingAction = PendingAction.APPLY;
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
            // Затем реклама AppBrain
            else if (applyDownloadAd != null) {
                pendingAction = PendingAction.APPLY;
                if (!applyDownloadAd.b(MainActivity.this)) {
                    pendingAction = PendingAction.NONE;
                    checkAndApply();
                }
            }
            // Если ничего из этого не сработало
            else {
                pendingAction = PendingAction.NONE;
                checkAndApply();
            }
        } catch (Exception e) {
            // Если произошла ошибка
            pendingAction = PendingAction.NONE;
            // То запускаем установку
            checkAndApply();
        }
    }

    /**
     * Возврат к списку скинов
     */
    private void backWithAd() {
        // Same pattern as applyWithAd without the rewarded-video step: interstitial, then backAd,
        // then stepping back directly.
        try {
            // Сначала реклама Appodeal
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                pendingAction = PendingAction.BACK;
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
            // Теперь реклама AppBrain
            else if (backAd != null) {
                pendingAction = PendingAction.BACK;
                if (!backAd.b(MainActivity.this)) {
                    pendingAction = PendingAction.NONE;
                    goBackToList();
                }
            }
            // Если ничего из этого не сработало
            else {
                pendingAction = PendingAction.NONE;
                goBackToList();
            }
        } catch (Exception e) {
            // Если произошла ошибка
            pendingAction = PendingAction.NONE;
            // То сразу возвращаемся
            goBackToList();
        }
    }

    /**
     * Скачать скин
     */
    private void downloadWithAd() {
        // Mirrors applyWithAd, with DOWNLOAD as the pending action and downloadSkin as the
        // fallback.
        try {
            // Сначала видеореклама Appodeal
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                pendingAction = PendingAction.DOWNLOAD;
                Appodeal.show(MainActivity.this, Appodeal.REWARDED_VIDEO);
            }
            // Затем полноэкранная реклама Appodeal
            else if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                pendingAction = PendingAction.DOWNLOAD;
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
            // Затем реклама AppBrain
            else if (applyDownloadAd != null) {
                pendingAction = PendingAction.DOWNLOAD;
                if (!applyDownloadAd.b(MainActivity.this)) {
                    pendingAction = PendingAction.NONE;
                    downloadSkin();
                }
            }
            // Если ничего из этого не сработало
            else {
                pendingAction = PendingAction.NONE;
                downloadSkin();
            }
        } catch (Exception e) {
            // Если произошла ошибка
            pendingAction = PendingAction.NONE;
            // То запускаем скачивание
            downloadSkin();
        }
    }

    /**
     * Показать модельку
     */
    private void previewWithAd() {
        // Reached on every third grid tap; tries the interstitial, then previewAd, and otherwise
        // shows the model directly.
        try {
            // Сначала реклама Appodeal
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                pendingAction = PendingAction.PREVIEW;
                Appodeal.show(MainActivity.this, Appodeal.INTERSTITIAL);
            }
            // Теперь реклама AppBrain
            else if (previewAd != null) {
                pendingAction = PendingAction.PREVIEW;
                if (!previewAd.b(MainActivity.this)) {
                    pendingAction = PendingAction.NONE;
                    showPreview();
                }
            }
            // Если ничего из этого не сработало
            else {
                pendingAction = PendingAction.NONE;
                showPreview();
            }
        } catch (Exception e) {
            // Если произошла ошибка
            pendingAction = PendingAction.NONE;
            // То сразу показываем модельку
            showPreview();
        }
    }

    /**
     * методы, которые демострируют успешность проделанной работы
     * Удачное завершение скачивания
     */
    public void showDownloadSuccess() {
        Toast.makeText(this, R.string.skin_download_success, Toast.LENGTH_LONG).show();
    }

    /**
     * Удачное завершение установки скина
     */
    public void showApplySuccess() {
        Toast.makeText(this, R.string.skin_apply_success, Toast.LENGTH_LONG).show();
    }

    /**
     * Экспортировать скин в файл *.png
     */
    public void exportPng(Bitmap bitmap) {
        // Writes to the "Halloween Skins For Minecraft" folder on external storage, named after
        // currentSkinName; a null bitmap or a missing folder returns with no toast.
        if (bitmap != null) {

            String dir = Environment.getExternalStorageDirectory() + File.separator + "Halloween Skins For Minecraft" + File.separator;
            File folder = new File(dir);
            // Если папка существует
            if (folder.exists()) {

                OutputStream os = null;
                try {
                    // The file name comes straight from currentSkinName, and FileOutputStream
                    // truncates an existing file, so saving the same skin again overwrites the
                    // earlier PNG.
                    String f = dir + currentSkinName + ".png";
                    os = new FileOutputStream(f);

                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

                    showDownloadSuccess();

                    os.close();
                    // The media scan broadcast asks the system to index the new file so gallery
                    // apps can list it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(f))));
                } catch (Exception e) {
                    showDownloadError("000006");
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Запись скина
     */
    public void writeCustomSkin(Bitmap bitmap) {
        // Replaces custom.png in the Minecraft folder and points options.txt at it, stopping at
        // the first failing step with its own apply error: 000003 folder not created, 000004 old
        // file not deleted or new file not created, 000007 options.txt missing, 000008 read
        // failure, 000009 rewrite failure, and 000002 for any other exception; a null bitmap does
        // nothing.
        if (bitmap != null) {

            // Подготовка перед записью скина
            try {
                // Stopping Minecraft is attempted first; a failure is ignored, so the write goes
                // ahead either way.
                MinecraftInstallChecker.killMinecraft(this);
            } catch (Exception e) {
            }

            // Путь к файлу скина
            File skinFile;
            // Путь к файлу настроек
            File settingsFile;
            // Starts true so that an existing folder, or an absent custom.png, passes the checks
            // below.
            boolean outputSuccess = true;

            try {

                // Получаем корневую папку
                File rootFolder = new File(Environment.getExternalStorageDirectory() + getString(R.string.path_folder_minecraft));

                // Если его не существует
                if (!rootFolder.exists()) {
                    // Пытаемся создать
                    outputSuccess = rootFolder.mkdirs();
                }

                // Если папка НЕ существует и попытка создания провалилась
                if (!outputSuccess) {
                    showApplyError("000003");
                    return;
                }

                // Получаем файл с именем "custom.png" из папки с файлами Minecraft
                skinFile = new File(rootFolder, "custom.png");

                // Если файл уже существует, тоо пытаемся его удалить
                if (skinFile.exists()) {
                    outputSuccess = skinFile.delete();
                }

                // Если попытка удаления провалилась
                if (!outputSuccess) {
                    showApplyError("000004");
                    return;
                }

                // Создаем новый файл "custom.png"
                outputSuccess = skinFile.createNewFile();

                // Если было неудачное создание
                if (!outputSuccess) {
                    showApplyError("000004");
                    return;
                }

                // Сброс переключателя
                outputSuccess = false;

                // Загрузчик
                FileOutputStream out = null;

                try {

                    out = new FileOutputStream(skinFile);
                    // compress's boolean becomes the result; an exception shows 000005 and leaves
                    // the result false, so 000006 follows.
                    outputSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();

                } catch (Exception e) {
                    showApplyError("000005");
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // Если загрузка не удалась
                if (!outputSuccess) {
                    // Reached with outputSuccess false after either a false compress result or a
                    // caught exception.
                    showApplyError("000006");
                    return;
                }

                // Путь к файлу настроек
                settingsFile = new File(rootFolder, "options.txt");

                // Если файл НЕ существует
                if (!settingsFile.exists()) {
                    // Вернем сообщение об ошибке
                    showApplyError("000007");
                    return;
                }

                // options.txt is read whole into memory so that chosen lines can be replaced in
                // place and the file written back.
                List<String> options = new ArrayList<String>();
                InputStream isr = null;
                BufferedReader br = null;

                try {

                    isr = new FileInputStream(settingsFile);
                    br = new BufferedReader(new InputStreamReader(isr));

                    String line;

                    while ((line = br.readLine()) != null) {
                        options.add(line);
                    }

                } catch (Exception e) {
                    showApplyError("000008");
                    return;
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (Exception e) {
                        }
                    }
                }

                String skinNameLastFull = "";
                String skinTypeFull = "";
                int indexSkinTypeFull = -1;

                // Any line containing the key is replaced by a fixed value chosen from the
                // bitmap's model; for example, "game_skintypefull:Steve" becomes
                // "game_skintypefull:Standard_CustomSlim" when isClassicModel returns false. If no
                // line has the key, nothing is added.
                for (String line : options) {
                    if (line.contains("game_skintypefull:")) {
                        indexSkinTypeFull = options.indexOf(line);
                        skinTypeFull = SkinImageUtils.isClassicModel(bitmap) ? "game_skintypefull:Standard_Custom" : "game_skintypefull:Standard_CustomSlim";
                    }
                }

                // Removing and adding at the same index keeps the line in its place; one line is
                // replaced even when several contain the key.
                if (indexSkinTypeFull != -1) {
                    options.remove(indexSkinTypeFull);
                    options.add(indexSkinTypeFull, skinTypeFull);
                }

                int indexSkinNameLastFull = -1;

                // Same replacement for the game_lastcustomskinnew key, with the matching
                // Standard_Custom or Standard_CustomSlim value.
                for (String line : options) {
                    if (line.contains("game_lastcustomskinnew:")) {
                        indexSkinNameLastFull = options.indexOf(line);
                        skinNameLastFull = SkinImageUtils.isClassicModel(bitmap) ? "game_lastcustomskinnew:Standard_Custom" : "game_lastcustomskinnew:Standard_CustomSlim";
                    }
                }

                if (indexSkinNameLastFull != -1) {
                    options.remove(indexSkinNameLastFull);
                    options.add(indexSkinNameLastFull, skinNameLastFull);
                }

                // Every line, including the last, ends with "\n", whatever line endings the file
                // had before.
                StringBuilder str = new StringBuilder();

                for (String line : options) {
                    str.append(line).append("\n");
                }

                out = null;
                PrintWriter printWriter = null;

                try {

                    // Opening the stream truncates options.txt before the rebuilt text is written.
                    out = new FileOutputStream(settingsFile);
                    printWriter = new PrintWriter(out);
                    printWriter.print(str.toString());
                    printWriter.flush();

                } catch (Exception e) {
                    showApplyError("000009");
                    return;
                } finally {
                    if (printWriter != null) {
                        try {
                            printWriter.close();
                        } catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // Reached only when both custom.png and options.txt were written.
                showApplySuccess();

            } catch (Exception e) {
                showApplyError("000002");
            }
        }
    }

    /**
     * Показать ошибку скачивания
     */
    public void showDownloadError(String errorCode) {
        // The code is appended directly after the localized message text.
        Toast.makeText(MainActivity.this, getString(R.string.skin_download_error) + errorCode, Toast.LENGTH_LONG).show();
    }

    public void showApplyError(String errorCode) {
        Toast.makeText(MainActivity.this, getString(R.string.skin_apply_error) + errorCode, Toast.LENGTH_LONG).show();
    }

    /**
     * Bitmaps that SkinImageUtils.needsConversion flags are converted first; the possibly
     * converted bitmap is both stored in pendingBitmap and handed to the renderer.
     */
    public void setPreviewBitmap(Bitmap modelBitmap) {
        if (SkinImageUtils.needsConversion(modelBitmap)) {
            modelBitmap = SkinImageUtils.convert(modelBitmap);
        }
        pendingBitmap = modelBitmap;
        skinRenderer.setSkinBitmap(modelBitmap);
    }

    /**
     * decodeStream returns null for data it cannot decode; errors while closing the stream are
     * ignored.
     */
    private Bitmap loadRawBitmap(int resourceId) {
        InputStream in = getResources().openRawResource(resourceId);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Reads the stored list again and prepends the name, so adding A to "B|C" gives "A|B|C". No
     * duplicate check is made here; onCreateContextMenu only offers this item for names not yet in
     * the list.
     */
    private void addFavorite(String skinName) {
        // Получаем значения списка из настроек
        favoritesList = PrefsStore.getString(MainActivity.this, getResources().getString(R.string.pref_key_favorites), "");

        // Если список избранного пуст
        if (favoritesList.isEmpty()) {
            favoritesList = skinName;
        } else {
            favoritesList = skinName + "|" + favoritesList;
        }

        String[] favorites = null;
        if (favoritesList != null && !favoritesList.isEmpty()) {
            String cleanFavoritesList = favoritesList.trim();
            favorites = cleanFavoritesList.split("\\|");
        }
        skinAdapter.setFavorites(favorites);

        PrefsStore.putString(MainActivity.this, getResources().getString(R.string.pref_key_favorites), favoritesList);

        Toast.makeText(MainActivity.this, R.string.add_to_favorites_success, Toast.LENGTH_LONG).show();

        if (selectedItemView != null) {
            ImageView favIcon = selectedItemView.findViewById(R.id.favImage);
            favIcon.setVisibility(View.VISIBLE);
        }
    }

    public void resetPreview() {
        // Shows the built-in blank skin.
        skinRenderer.setSkinBitmap(loadRawBitmap(R.raw.nullskin));
    }

    /**
     * Создаем класс массива для смены настроек спинера
     */
    private class TypefaceArrayAdapter extends ArrayAdapter<String> {

        /**
         * Field initializers run after the ArrayAdapter constructor, so getContext() is already
         * set when the font is loaded.
         */
        Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "minecraft_evenings.otf");

        private TypefaceArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The cast requires each drop-down row to be a TextView, as in
            // android.R.layout.simple_spinner_dropdown_item.
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            //set your typeface
            view.setTypeface(typeface);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same cast applies to the closed view built from R.layout.spinner_item.
            TextView view = (TextView) super.getView(position, convertView, parent);
            //set your typeface
            view.setTypeface(typeface);
            return view;
        }
    }
}
