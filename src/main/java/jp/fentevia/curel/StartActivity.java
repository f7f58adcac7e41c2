/*
 * Sends a user whose preferences already hold "userId" straight to MainActivity; everyone else
 * gets a three-page tutorial pager, where the start button registers the user with no answers
 * through RegistrationFlow.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.diary.ui.TutorialFragment;

/**
 * 起動画面。登録済みのユーザはメイン画面へ進み、未登録のユーザにはチュートリアルを表示する。
 */
public class StartActivity extends BaseLoadActivity implements TutorialFragment.TutorialListener {

	/**
	 * チュートリアルのページ数（ページは 1 から数え、最後のページに開始ボタンを表示する）
	 */
	private static final int TUTORIAL_PAGE_COUNT = 3;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the key's presence is tested, not its value.
		if (getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE).contains("userId")) {
			// 登録済み
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// Returning here keeps the finishing activity from inflating the tutorial layout.
			return;
		}

		setContentView(R.layout.activity_start);

		ViewPager pager = findViewById(R.id.tutorial_pager);
		// With this behaviour only the visible tutorial page is resumed; the pages beside it stay
		// started.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@NonNull
			@Override
			public Fragment getItem(int position) {
				// Pager positions count from 0 and tutorial pages from 1, so position 2 becomes
				// page 3 of 3.
				return TutorialFragment.newInstance(position + 1, TUTORIAL_PAGE_COUNT);
			}

			@Override
			public int getCount() {
				return TUTORIAL_PAGE_COUNT;
			}
		});
	}

	/**
	 * 「登録せずにはじめる」: 回答なしでユーザを作成する。
	 */
	@Override
	public void onStartClicked(TutorialFragment fragment) {
		RegistrationFlow.getInstance().submitRegistration(this);
	}
}
