/*
 * Builds and starts property animations that pop a view in, then hide it, bounce it or play an
 * animator resource on it. Each public entry chains small AnimatorSets in sequence. First comes a
 * 200 ms fade-in that scales from 0.2 to 1.4, then a 100 ms settle from 1.4 back to 1, then a
 * third phase. The like, show and hide entries share one static flag, which their listeners set
 * while a sequence runs, and they build no new sequence while it is set. The wave and pulse
 * entries ignore the flag.
 */
package dalrotro.xtaxer.ui.helper;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import dalrotro.xtaxer.R;

public class AnimatorHelper {
    public static final long SHOW_DURATION         = 200L;
    public static final long HIDE_DURATION         = 200L;
    public static final long HIDE_DELAY            = 200L;
    public static final long BOUNCE_DURATION       = 700L;
    public static final long WAVE_DURATION         = 1000L;
    public static final long TO_NORMAL_DURATION    = 100L;
    /**
     * Shared by every view. It is true from start to end of a like, show or hide sequence, and
     * only those three entries read it. Because it is static, a sequence running on one view also
     * makes these entries skip their sets on every other view.
     */
    private static       boolean isAnimate            = false;

    private static final DecelerateInterpolator
            DECELERATE_INTERPOLATOR =
            new DecelerateInterpolator();

    private static final AccelerateDecelerateInterpolator
            ACCELERATE_DECELERATE_INTERPOLATOR =
            new AccelerateDecelerateInterpolator();

    /**
     * A tension of 4 carries the value further past its end before settling than the default
     * tension of 2.
     */
    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR =
            new OvershootInterpolator(4);

    /**
     * Takes 700 ms in all: a 200 ms pop-in, a 100 ms settle, then the hide phase with its 200 ms
     * delay and 200 ms fade. The listener puts the icon on the view only when the set starts.
     */
    public static void likeAnimation(@DrawableRes int icon, ImageView view) {
        if (view != null && !isAnimate) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                    showAnimatorSet(view),
                    toNormalAnimatorSet(view),
                    hideAnimatorSet(view));
            set.addListener(getLikeEndListener(view, icon));
            set.start();
        }
        // Runs whether or not the set above was started, so a call made during another sequence
        // still animates the view toward full opacity.
        view.animate().alphaBy(0).alpha(1).start();
    }

    /**
     * The pop-in, the settle, then a 700 ms bounce make 1000 ms in all. The view turns visible
     * when the set starts and stays visible after it ends.
     */
    public static void showViewAnimation(View view) {
        if (view != null && !isAnimate) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                    showAnimatorSet(view),
                    toNormalAnimatorSet(view),
                    doBounceAnimatorSet(view));
            set.addListener(getShowViewEndListener(view));
            set.start();
        }
        view.animate().alphaBy(0).alpha(1).start();
    }

    /**
     * Shrinks and fades the view out after a 200 ms delay, so the whole run takes 400 ms. The view
     * ends GONE. While another sequence runs, the view only fades out and then ends GONE.
     */
    public static void hideViewAnimation(final View view) {
        if (view != null && !isAnimate) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(hideAnimatorSet(view));
            set.addListener(getHideViewEndListener(view));
            set.start();
        } else if (view != null) {
            view.animate().alphaBy(1).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Neither checks nor sets the shared flag and attaches no listener, so this can overlap a
     * running sequence and leaves visibility as it is.
     */
    public static void showWaveAnimation(View view) {
        if (view != null) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                    showAnimatorSet(view),
                    toNormalAnimatorSet(view),
                    doStuffAnimatorSet(view));
            set.start();
        }
        view.animate().alphaBy(0).alpha(1).start();
    }

    /**
     * Same chain as showWaveAnimation but ending with the pulse animator resource; it too ignores
     * the shared flag.
     */
    public static void showPulseAnimation(View view) {
        if (view != null) {
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                    showAnimatorSet(view),
                    toNormalAnimatorSet(view),
                    doPulseStuffAnimatorSet(view));
            set.start();
        }
        view.animate().alphaBy(0).alpha(1).start();
    }

    /**
     * At start the view becomes visible and draws on a hardware layer; at end only the shared flag
     * is cleared, so the view stays visible.
     */
    private static AnimatorListenerAdapter getShowViewEndListener(final View view) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimate = true;
                view.setVisibility(View.VISIBLE);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimate = false;
            }
        };
    }

    /**
     * Nothing changes on the view at start; at end the flag is cleared, the view becomes GONE and
     * its layer type goes back to none.
     */
    private static AnimatorListenerAdapter getHideViewEndListener(final View view) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimate = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimate = false;
                view.setVisibility(View.GONE);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        };
    }

    /**
     * Sets the icon and a hardware layer when the sequence starts. At the end it hides the view
     * and drops both the drawable and the layer, so no icon is kept between runs.
     */
    private static AnimatorListenerAdapter getLikeEndListener(
            final ImageView view,
            @DrawableRes final int icon) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimate = true;
                view.setVisibility(View.VISIBLE);
                view.setImageResource(icon);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimate = false;
                view.setVisibility(View.GONE);
                view.setImageDrawable(null);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        };
    }

    /**
     * Overshoots to 1.4 while fading in; toNormalAnimatorSet starts from 1.4, so in sequence the
     * two join without a jump. The set's duration applies to each child.
     */
    private static AnimatorSet showAnimatorSet(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(SHOW_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1),
                        ObjectAnimator.ofFloat(view, View.SCALE_X, .2f, 1.4f),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, .2f, 1.4f));
        return animatorSet;
    }

    private static AnimatorSet toNormalAnimatorSet(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(TO_NORMAL_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1.4f, 1),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.4f, 1));
        return animatorSet;
    }

    /**
     * The start delay holds the view as it is for 200 ms before the 200 ms shrink to 0.2 and fade
     * to 0. Inside playSequentially that delay counts from the end of the previous phase.
     */
    private static AnimatorSet hideAnimatorSet(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(HIDE_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0),
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1, .2f),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, .2f));
        animatorSet.setStartDelay(HIDE_DELAY);
        return animatorSet;
    }

    /**
     * Moves the view 25 pixels down and back. The interpolator set on the AnimatorSet passes to
     * its child, so the path bounces over the 700 ms.
     */
    private static AnimatorSet doBounceAnimatorSet(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(BOUNCE_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 25, 0));
        animatorSet.setInterpolator(new BounceInterpolator());
        return animatorSet;
    }

    /**
     * The resource's root must be a set, or the cast throws ClassCastException; setTarget aims all
     * its animators at this view.
     */
    private static AnimatorSet doStuffAnimatorSet(final View view){
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), R.animator.test);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private static AnimatorSet doPulseStuffAnimatorSet(final View view){
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), R.animator.pulse);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    /**
     * The view grows from 1 to finalScale (10) times its size while fading out over 1000 ms.
     */
    private static AnimatorSet doWaveAnimatorSet(final View view){
        final int finalScale = 10;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(WAVE_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1, finalScale),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, finalScale),
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0));
        animatorSet.setInterpolator(new BounceInterpolator());

        return animatorSet;
    }

    /**
     * Builds the same set as doWaveAnimatorSet: 1000 ms growth to ten times the size while fading
     * out, with a bounce interpolator.
     */
    private static AnimatorSet doPulseAnimatorSet(final View view){
        final int finalScale = 10;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(WAVE_DURATION)
                .playTogether(
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 1, finalScale),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, finalScale),
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0));
        animatorSet.setInterpolator(new BounceInterpolator());

        return animatorSet;
    }

    /**
     * Cancels any running property animation and sets the scale to 0, so the view stays unseen
     * through the 250 ms delay. Both axes then grow from 0.2 to 1 over 350 ms, overshooting before
     * they settle. The set takes 600 ms and is returned unstarted.
     */
    private static AnimatorSet doComplicatedAnimatorSet(final View view){
        view.animate().cancel();
        view.setScaleX(0);
        view.setScaleY(0);
        ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(view, ImageView.SCALE_Y, 0.2f, 1f);
        starScaleYAnimator.setDuration(350);
        starScaleYAnimator.setStartDelay(250);
        starScaleYAnimator.setInterpolator(OVERSHOOT_INTERPOLATOR);

        ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(view, ImageView.SCALE_X, 0.2f, 1f);
        starScaleXAnimator.setDuration(350);
        starScaleXAnimator.setStartDelay(250);
        starScaleXAnimator.setInterpolator(OVERSHOOT_INTERPOLATOR);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(starScaleYAnimator, starScaleXAnimator);

        // On cancel the scale goes back to 1, so the view is not left at 0 or part way.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setScaleX(1);
                view.setScaleY(1);
            }
        });

        return set;
    }

    /**
     * Starts at once: after a 500 ms delay the view moves 25 pixels down and back over 1500 ms.
     * The property is named by string, so ObjectAnimator finds setTranslationY by reflection.
     */
    private static void doBounceAnimation(View targetView) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "translationY", 0, 25, 0);
        animator.setInterpolator(new BounceInterpolator());
        animator.setStartDelay(500);
        animator.setDuration(1500);
        animator.start();
    }
}
