/*
 * Keeps one shared Bundle with one integer value per body-part key, and the static table of three
 * block groups whose parts define those keys, their getter names and their outline paths. Bundles
 * given to setData or clone, and those built by toBundle, go through normalize. normalize rebuilds
 * each one with exactly the table's keys, so every copy ends up with the same key set and any
 * missing value becomes 0. getInstance creates the single instance lazily and returns it from then
 * on. reset zeroes one group or all of them and only then notifies reset listeners.
 * changeActiveBlock stores nothing and just forwards a group index to its listeners.
 */
package jp.fentevia.curel.lib.parts;

import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.fentevia.curel.R;
import jp.fentevia.curel.beans.DiaryDetailData;

import geometry.BlockSize;
import geometry.BlockBounds;
import geometry.BlockResource;

public class Part {

    /**
     * Created on the first getInstance call and never reassigned in this class, so every caller
     * shares the same data and listener lists.
     */
    private static Part mInstance;

    /**
     * The single live Bundle: setData refills it in place instead of replacing it, and getData
     * hands out this same object, so a caller's writes to it change the shared state directly.
     */
    private final Bundle mData;

    /**
     * Plain list in registration order; adding the same listener twice makes it run twice per
     * notified block, and remove drops only one occurrence.
     */
    private final List<ResetListener> mOnResetListener;

    /**
     * Same ordering and duplicate rules as the reset listener list.
     */
    private final List<ActiveBlockListener> mOnChangeActiveBlockListener;

    /**
     * Sentinel accepted by reset only; it lies outside the valid indexes of blocks and is never
     * forwarded to listeners.
     */
    public static final int BLOCK_ALL = -1;

    /**
     * BLOCK_HEAD, BLOCK_FRONT and BLOCK_BACK are indexes into blocks and must follow its order.
     * reset(BLOCK_ALL) expands to these three.
     */
    public static final int BLOCK_HEAD = 0;

    public static final int BLOCK_FRONT = 1;

    public static final int BLOCK_BACK = 2;

    /**
     * In every group the full image and the group carry the same size, 1024 by 848 for the first
     * and 1024 by 1504 for the other two. Part keys are distinct across all three groups, so each
     * Bundle key maps to exactly one part.
     */
    public final static BlockGroup[] blocks = {
            new BlockGroup(
                    "顔",
                    new BlockResource(
                            R.drawable.di_bui_overview_kao_default,
                            new BlockSize(512, 512),
                            new BlockBounds(72, 88, 376, 304)
                    ),
                    new BlockResource(
                            R.drawable.di_bui_kao,
                            new BlockSize(1024, 848),
                            new BlockBounds(0, 0, 1024, 848)
                    ),
                    new PartSpec[]{
                            new PartSpec("おでこ", "part_forehead", "getPartForehead", new BlockView.PathSource() {
                                // Each getPath call builds a new Path, so a caller may transform
                                // or extend the result without changing what later calls return.
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addOval(new BlockBounds(212, 120, 600, 240).toRectF(), Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("目まわり", "part_eye", "getPartEye", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Two equal ovals become two separate contours of one Path, so
                                    // a single part and key covers both shapes.
                                    path.addOval(new BlockBounds(312, 378, 120, 120).toRectF(), Path.Direction.CW);
                                    path.addOval(new BlockBounds(585, 378, 120, 120).toRectF(), Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("鼻", "part_nose", "getPartNose", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addOval(new BlockBounds(462, 464, 100, 100).toRectF(), Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("頬", "part_cheek", "getPartCheek", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Each addArc begins its own contour at the arc's start point,
                                    // so these four arcs are not joined by lines. Angles are in
                                    // degrees, clockwise on screen from the positive x axis; for
                                    // example, the first arc starts at 200 and sweeps 256, ending
                                    // at 456, which is 96 degrees.
                                    path.addArc(new BlockBounds(134, 514, 175, 175).toRectF(), 200, 256);
                                    path.addArc(new BlockBounds(111, 27, 794, 794).toRectF(), 138, 21);
                                    path.addArc(new BlockBounds(707, 514, 175, 175).toRectF(), 84, 256);
                                    path.addArc(new BlockBounds(111, 27, 794, 794).toRectF(), 22, 21);
                                    return path;
                                }
                            }),

                            new PartSpec("口まわり", "part_mouth", "getPartMouth", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addOval(new BlockBounds(308, 572, 399, 217).toRectF(), Path.Direction.CW);
                                    // The inner oval is wound counter-clockwise against the
                                    // clockwise outer one. Under Path's default winding fill their
                                    // overlap sums to zero and stays unfilled, which leaves a ring
                                    // shape.
                                    path.addOval(new BlockBounds(377, 631, 260, 100).toRectF(), Path.Direction.CCW);
                                    return path;
                                }
                            }),

                            new PartSpec("唇", "part_lip", "getPartLip", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // One contour of four cubic curves; the last curve ends
                                    // exactly on the start point 437,675 instead of calling
                                    // close().
                                    path.moveTo(437, 675);
                                    path.cubicTo(472, 726, 542, 726, 577, 675);
                                    path.cubicTo(590, 660, 570, 630, 545, 651);
                                    path.cubicTo(532, 676, 481, 676, 472, 651);
                                    path.cubicTo(455, 630, 425, 656, 437, 675);
                                    return path;
                                }
                            }),
                    },
                    new BlockSize(1024, 848)
            ),

            new BlockGroup(
                    "体・頭皮(前)",
                    new BlockResource(
                            R.drawable.di_bui_overview_front_default,
                            new BlockSize(512, 608),
                            new BlockBounds(48, 0, 416, 608)
                    ),
                    new BlockResource(
                            R.drawable.di_bui_front,
                            new BlockSize(1024, 1504),
                            new BlockBounds(0, 0, 1024, 1504)
                    ),
                    new PartSpec[]{
                            new PartSpec("頭皮", "part_front_scalp", "getPartFrontScalp", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // The arc runs from 225 to 315 degrees, the top quarter of its
                                    // oval. cubicTo then continues from the arc's end point to
                                    // 420,46, so the arc and the curve form one contour.
                                    path.addArc(new BlockBounds(389, 12, 239, 239).toRectF(), 225, 90);
                                    path.cubicTo(540, 80, 474, 80, 420, 46);
                                    return path;
                                }
                            }),

                            new PartSpec("首", "part_neck", "getPartNeck", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Four sides whose last lineTo returns to the first point
                                    // rather than calling close().
                                    path.moveTo(482, 248);
                                    path.lineTo(538, 248);
                                    path.lineTo(546, 298);
                                    path.lineTo(474, 298);
                                    path.lineTo(482, 248);
                                    return path;
                                }
                            }),

                            new PartSpec("肩", "part_shoulder", "getPartShoulder", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Each moveTo starts a new contour, so the two shapes stay
                                    // separate, and each ends with a quadTo back to its own start
                                    // point.
                                    path.moveTo(449, 302);
                                    path.cubicTo(455, 375, 360, 406, 324, 365);
                                    path.quadTo(364, 325, 449, 302);
                                    path.moveTo(575, 302);
                                    path.cubicTo(565, 375, 660, 406, 700, 365);
                                    path.quadTo(660, 325, 575, 302);
                                    return path;
                                }
                            }),

                            new PartSpec("胸", "part_chest", "getPartChest", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // One contour with rounded corners. Each arcTo first draws a
                                    // line from the current point to the arc's start and then the
                                    // arc, and the negative sweeps run counter-clockwise on
                                    // screen.
                                    path.moveTo(378, 425);
                                    path.lineTo(378, 573);
                                    path.arcTo(new BlockBounds(378, 551, 42, 42).toRectF(), 180, -90);
                                    path.lineTo(624, 593);
                                    path.arcTo(new BlockBounds(603, 551, 42, 42).toRectF(), 90, -90);
                                    path.lineTo(645, 425);
                                    path.arcTo(new BlockBounds(603, 405, 42, 42).toRectF(), 0, -60);
                                    path.quadTo(584, 388, 562, 354);
                                    path.arcTo(new BlockBounds(522, 341, 42, 42).toRectF(), 315, -45);
                                    path.lineTo(479, 341);
                                    path.arcTo(new BlockBounds(459, 341, 42, 42).toRectF(), 270, -45);
                                    path.quadTo(440, 388, 393, 405);
                                    path.arcTo(new BlockBounds(378, 405, 42, 42).toRectF(), 270, -60);
                                    return path;
                                }
                            }),

                            new PartSpec("脇・腕", "part_arm", "getPartArm", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Four open contours of three segments each, one per moveTo
                                    // and never closed. A fill closes each one implicitly with a
                                    // straight edge back to its start; a stroke draws only the
                                    // three segments.
                                    path.moveTo(280, 410);
                                    path.lineTo(192, 505);
                                    path.lineTo(253, 566);
                                    path.lineTo(348, 479);
                                    path.moveTo(744, 410);
                                    path.lineTo(832, 505);
                                    path.lineTo(770, 566);
                                    path.lineTo(676, 479);
                                    path.moveTo(125, 578);
                                    path.lineTo(56, 655);
                                    path.lineTo(104, 703);
                                    path.lineTo(180, 634);
                                    path.moveTo(899, 578);
                                    path.lineTo(970, 655);
                                    path.lineTo(920, 703);
                                    path.lineTo(844, 634);
                                    return path;
                                }
                            }),

                            new PartSpec("ひじの内側", "part_elbow", "getPartElbow", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // addCircle takes the center x, center y and radius directly,
                                    // unlike the shapes built from BlockBounds.toRectF.
                                    path.addCircle(188, 570, 37, Path.Direction.CW);
                                    path.addCircle(834, 570, 37, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("手首・手・指", "part_wrist", "getPartWrist", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addCircle(44, 715, 32, Path.Direction.CW);
                                    path.addCircle(980, 715, 32, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("おなか", "part_abdomen", "getPartAbdomen", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // A rectangle whose corners are rounded with radius 30 on both
                                    // axes.
                                    path.addRoundRect(new BlockBounds(380, 620, 266, 254).toRectF(), 30, 30, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("太もも", "part_thigh", "getPartThigh", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Two open three-segment contours, one per moveTo; like the
                                    // arm outline, only a fill closes them.
                                    path.moveTo(360, 945);
                                    path.lineTo(368, 1133);
                                    path.lineTo(492, 1133);
                                    path.lineTo(501, 945);
                                    path.moveTo(522, 945);
                                    path.lineTo(530, 1133);
                                    path.lineTo(654, 1133);
                                    path.lineTo(663, 945);
                                    return path;
                                }
                            }),

                            new PartSpec("ひざ下", "part_shin", "getPartShin", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Same construction as the thigh: two open contours lower
                                    // down.
                                    path.moveTo(370, 1170);
                                    path.lineTo(378, 1358);
                                    path.lineTo(483, 1358);
                                    path.lineTo(491, 1170);
                                    path.moveTo(532, 1170);
                                    path.lineTo(540, 1358);
                                    path.lineTo(645, 1358);
                                    path.lineTo(653, 1170);
                                    return path;
                                }
                            }),

                            new PartSpec("足首・指・甲", "part_ankle", "getPartAnkle", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // The arc from 0 to 180 degrees traces the lower half of its
                                    // oval, from its right point to its left. lineTo continues
                                    // from the arc's end, and quadTo curves over the top back
                                    // toward the right side, once for each shape.
                                    path.addArc(new BlockBounds(382, 1402, 96, 92).toRectF(), 0, 180);
                                    path.lineTo(382, 1410);
                                    path.quadTo(426, 1370, 479, 1410);
                                    path.addArc(new BlockBounds(544, 1402, 96, 92).toRectF(), 0, 180);
                                    path.lineTo(544, 1410);
                                    path.quadTo(588, 1370, 641, 1410);
                                    return path;
                                }
                            }),
                    },
                    new BlockSize(1024, 1504)
            ),

            new BlockGroup(
                    "体・頭皮(後)",
                    new BlockResource(
                            R.drawable.di_bui_overview_back_default,
                            new BlockSize(512, 608),
                            new BlockBounds(48, 0, 416, 608)
                    ),
                    new BlockResource(
                            R.drawable.di_bui_back,
                            new BlockSize(1024, 1504),
                            new BlockBounds(0, 0, 1024, 1504)
                    ),
                    new PartSpec[]{
                            new PartSpec("頭皮", "part_back_scalp", "getPartBackScalp", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addCircle(509, 130, 118, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("背中", "part_back", "getPartBack", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // One contour with straight sides and bottom and two rounded
                                    // lower corners from arcTo. The final quadTo has its control
                                    // point at y 270, above both ends at y 350, so the top edge
                                    // bows upward on screen.
                                    path.moveTo(370, 350);
                                    path.lineTo(370, 690);
                                    path.arcTo(new BlockBounds(370, 630, 60, 60).toRectF(), 180, -90);
                                    path.lineTo(655, 690);
                                    path.arcTo(new BlockBounds(595, 630, 60, 60).toRectF(), 90, -90);
                                    path.lineTo(655, 350);
                                    path.quadTo(512.5f, 270, 370, 350);
                                    return path;
                                }
                            }),

                            new PartSpec("腰", "part_waist", "getPartWaist", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    path.addRoundRect(new BlockBounds(370, 702, 285, 120).toRectF(), 30, 30, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("お尻", "part_hip", "getPartHip", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // One contour with six arcTo corners. Each arcTo is joined to
                                    // the current point by an implicit line, as in the chest
                                    // outline, and the negative sweeps run counter-clockwise on
                                    // screen.
                                    path.moveTo(375, 865);
                                    path.lineTo(375, 920);
                                    path.arcTo(new BlockBounds(375, 920, 60, 60).toRectF(), 180, -90);
                                    path.lineTo(390, 980);
                                    path.arcTo(new BlockBounds(390, 870, 110, 110).toRectF(), 90, -90);
                                    path.lineTo(500, 925);
                                    path.arcTo(new BlockBounds(525, 870, 110, 110).toRectF(), 180, -90);
                                    path.lineTo(630, 980);
                                    path.arcTo(new BlockBounds(590, 920, 60, 60).toRectF(), 90, -90);
                                    path.lineTo(650, 860);
                                    path.arcTo(new BlockBounds(590, 835, 60, 60).toRectF(), 0, -90);
                                    path.lineTo(435, 835);
                                    path.arcTo(new BlockBounds(375, 835, 60, 60).toRectF(), 270, -90);
                                    return path;
                                }
                            }),

                            new PartSpec("ひざ裏", "part_knee", "getPartKnee", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // Two equal circles form two contours in one Path under one
                                    // key.
                                    path.addCircle(431, 1200, 56.0f, Path.Direction.CW);
                                    path.addCircle(593, 1200, 56.0f, Path.Direction.CW);
                                    return path;
                                }
                            }),

                            new PartSpec("足の裏・かかと", "part_sole", "getPartSole", new BlockView.PathSource() {
                                @Override
                                public Path getPath() {
                                    Path path = new Path();
                                    // As in the ankle outline, a lower-half arc comes first, but
                                    // here quadTo starts right at the arc's end with no lineTo
                                    // between.
                                    path.addArc(new BlockBounds(387, 1420, 88, 73).toRectF(), 0, 180);
                                    path.quadTo(430, 1410, 478, 1460);
                                    path.addArc(new BlockBounds(549, 1420, 88, 73).toRectF(), 0, 180);
                                    path.quadTo(592, 1410, 640, 1460);
                                    return path;
                                }
                            }),
                    },
                    new BlockSize(1024, 1504)
            ),
    };

    /**
     * Private, so getInstance is the only way to create one. mData starts with every part key at
     * 0, and building it logs a missing-key warning for each key, because normalize receives null.
     */
    private Part() {
        mOnResetListener = new ArrayList<>();
        mOnChangeActiveBlockListener = new ArrayList<>();
        mData = getInitData();
    }

    /**
     * Synchronized on the class, so two threads calling at the same time cannot create two
     * instances.
     */
    @NonNull
    public synchronized static Part getInstance() {
        if (mInstance == null) {
            mInstance = new Part();
        }
        return mInstance;
    }

    /**
     * Returns a new Bundle with every part key at 0; normalize logs a warning for each key on this
     * path.
     */
    public static Bundle getInitData() {
        return normalize(null);
    }

    /**
     * For each part, finds a public no-argument method named by getterName on the runtime class of
     * data and stores its result under the part's key. A null data skips the loop, so every key
     * comes out as 0.
     */
    public static Bundle toBundle(DiaryDetailData data) {
        Bundle bundle = new Bundle();

        if (data != null) {
            for (BlockGroup block : blocks) {
                for (PartSpec part : block.parts) {
                    try {
                        Method method = data.getClass().getMethod(part.getterName);
                        // The result is cast to Integer and unboxed. A missing method, a
                        // non-Integer return, a null return or an exception thrown inside the
                        // getter all land in the catch, and that key is left out until normalize
                        // sets it to 0.
                        bundle.putInt(part.key, (Integer) method.invoke(data));
                    } catch (Exception e) {
                        // The catch sits inside the per-part loop, so one failing getter does not
                        // stop the remaining parts.
                        Log.e(Part.class.getName(), e.getMessage(), e);
                    }
                }
            }
        }

        return normalize(bundle);
    }

    /**
     * Returns a new Bundle rather than the argument, keeping only the part keys; null gives all
     * zeros.
     */
    public static Bundle clone(Bundle bundle) {
        return normalize(bundle);
    }

    /**
     * Keys come from the static table, not from bundle: extra keys are dropped and missing ones
     * become 0. Example: a bundle with only part_nose=3 and foo=9 comes back with part_nose=3,
     * every other part key at 0, and no foo.
     */
    private static Bundle normalize(Bundle bundle) {
        Bundle initBundle = new Bundle();

        for (BlockGroup block : blocks) {
            for (PartSpec part : block.parts) {
                // A key that is present but holds a non-int value reads as 0, since Bundle.getInt
                // returns its default on a type mismatch.
                if (bundle != null && bundle.containsKey(part.key)) {
                    initBundle.putInt(part.key, bundle.getInt(part.key));
                } else {
                    initBundle.putInt(part.key, 0);
                    // Logged once for each part key that is absent, so a null or empty input logs
                    // one line per key.
                    Log.w(Part.class.getName(), String.format("キー '%s' はbundleに含まれていません。", part.key));
                }
            }
        }

        return initBundle;
    }

    // 選択部位の変更をリッスンする
    public void setOnChangeActiveBlockListener(ActiveBlockListener listener) {
        // The same listener can be registered more than once and is then called once per
        // registration.
        mOnChangeActiveBlockListener.add(listener);
    }

    // 選択部位の変更リスナの解除
    public void removeOnChangeActiveBlockListener(ActiveBlockListener listener) {
        mOnChangeActiveBlockListener.remove(listener);
    }

    // 選択部位を変更させる
    public synchronized void changeActiveBlock(int block) {
        // The index is neither stored nor checked; each listener gets it unchanged, in
        // registration order. A listener must not add or remove listeners from inside this
        // callback, because the for-each over the ArrayList would throw
        // ConcurrentModificationException.
        for (ActiveBlockListener listener : mOnChangeActiveBlockListener) {
            listener.onActiveBlockChanged(block);
        }
    }

    // ブロックデータをリセットするリスナを登録
    public void setOnResetListener(ResetListener listener) {
        mOnResetListener.add(listener);
    }

    // ブロックデータをリセットするリスナを解除
    public void removeOnResetListener(ResetListener listener) {
        mOnResetListener.remove(listener);
    }

    // ブロックデータをリセット
    public synchronized void reset(int index) {
        // BLOCK_ALL expands to all three groups. Any other value must be 0..2, or
        // blocks[blockIndex] throws ArrayIndexOutOfBoundsException.
        final int[] blockIndexes = (index == Part.BLOCK_ALL) ? new int[]{BLOCK_HEAD, BLOCK_FRONT, BLOCK_BACK} : new int[]{index};

        // Every requested group is zeroed before any listener runs. So with BLOCK_ALL, a listener
        // called for BLOCK_HEAD already sees the front and back groups at 0 as well.
        for (int blockIndex : blockIndexes) {
            for (PartSpec part : blocks[blockIndex].parts) {
                // A key can be absent after clearData, or after a caller removed it from the
                // Bundle returned by getData. Such keys are only logged and are not put back.
                if (mData.containsKey(part.key)) {
                    mData.putInt(part.key, 0);
                } else {
                    Log.w(Part.class.getName(), String.format("キー '%s' はbundleに含まれていません。", part.key));
                }
            }
        }

        // Each listener is called once for each concrete group index, in the order 0, 1, 2 for
        // BLOCK_ALL, and never receives BLOCK_ALL itself. The rule against changing listeners
        // inside the callback applies here too.
        for (int blockIndex : blockIndexes) {
            for (ResetListener listener : mOnResetListener) {
                listener.onReset(blockIndex);
            }
        }
    }

    /**
     * Leaves mData empty rather than zeroed. getData then returns a Bundle with no part keys, and
     * reset only logs warnings until setData refills it.
     */
    public void clearData() {
        mData.clear();
    }

    /**
     * Keeps the same mData instance, so references obtained from getData stay current. Unknown
     * keys in data are dropped and missing ones set to 0. data is normalized before mData is
     * cleared, so the Bundle from getData may be passed back in.
     */
    public void setData(Bundle data) {
        Bundle normalized = normalize(data);
        clearData();

        // Each normalized key goes through setData(String, int), so mData ends up holding exactly
        // the part keys.
        for (String key : normalized.keySet()) {
            setData(key, normalized.getInt(key));
        }
    }

    /**
     * Writes any key without checking it against the part table. A key outside the table stays
     * until the next setData(Bundle) or clearData removes it.
     */
    public void setData(String key, int value) {
        mData.putInt(key, value);
    }

    /**
     * A null diary makes toBundle skip reflection, so every part key ends up at 0.
     */
    public void setData(DiaryDetailData data) {
        setData(toBundle(data));
    }

    /**
     * Returns the live shared Bundle, not a copy; clone gives an independent snapshot that holds
     * only the part keys.
     */
    public Bundle getData() {
        return mData;
    }

    // ブロックデータをリセットするリスナ
    public interface ResetListener {
        /**
         * Receives a concrete group index from 0 to 2, after every group named in that reset call
         * has already been zeroed.
         */
        void onReset(int block);
    }

    // 選択部位の変更リスナ
    public interface ActiveBlockListener {
        /**
         * Receives the int passed to changeActiveBlock unchanged and unchecked.
         */
        void onActiveBlockChanged(int block);
    }

}
