package com.selmetor.management.library.work;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selmetor.framework.cloud.Purchase;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.billing.ManagerResult;
import com.selmetor.management.billing.PaymentManager;
import com.selmetor.management.billing.PurchaseContentProvider;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.AssignmentListActivity;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.participant.ParticipantInviteActivity;

/**
 * The page of one work (opened from the work's overview menu with work_local_id, proj_local_id and
 * optionally assignId): a pager of the report, the assignments and the details of the work. The
 * three pages are fragments declared in the layout, so they are attached before the work and
 * project loaders deliver.
 */
public class WorkActivity extends WorkAbstractActivity {

	/**
	 * Must differ from REQUEST_FLOW: onActivityResult tells the two apart only by which manager
	 * claims the code.
	 */
	private static final int REQUEST_PURCHASE = 10001;
	private static final int REQUEST_FLOW = 9999;
	private static final int ASSIGNMENT_LOADER = 3;

	/**
	 * The app's public key for in-app billing (from the store's console); purchases whose signature
	 * does not verify with it are refused.
	 */
	private static final String BILLING_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public ViewPager mViewPager;
	private View[] pages;
	private PaymentManager paymentManager;
	private boolean billingReady;
	private FlowInvocationManager flowInvocationManager;
	private ContentObserver purchaseObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work);

		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle("");
		}

		pages = new View[] { findViewById(R.id.work_page_report),
				findViewById(R.id.work_page_assignments), findViewById(R.id.work_page_details) };
		mViewPager = (ViewPager) findViewById(R.id.work_report_top_scroll);
		// With three pages the limit is 2, so every page stays attached and none is dropped while
		// swiping.
		mViewPager.setOffscreenPageLimit(pages.length - 1);
		mViewPager.setAdapter(new WorkPagesAdapter());

		setupLoaders(savedInstanceState);
		setupContentObservers();

		flowInvocationManager = new FlowInvocationManager(this, REQUEST_FLOW);

		paymentManager = new PaymentManager(BILLING_KEY);
		paymentManager.startSetup(new PaymentManager.OnPaymentSetupListener() {
			@Override
			public void onSetupFinished(ManagerResult result) {
				// Stays false until setup reports success; a buy click before then only shows the
				// unavailable message.
				billingReady = result.isSuccessful();
			}
		});

		// A purchase is stored once the store has consumed it; the report then shows its charts.
		purchaseObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Looked up on each change because the report is a layout fragment, not a field of
				// this class.
				WorkReportFragment report = (WorkReportFragment) getSupportFragmentManager()
						.findFragmentById(R.id.work_page_report);
				// A change can come before the work loader delivers; nothing is refreshed until
				// the work is loaded.
				if (work != null) {
					report.refreshReport();
				}
			}
		};
		// True also reports changes to single purchase rows under this URI, not only to the URI
		// itself.
		getContentResolver().registerContentObserver(PurchaseContentProvider.CONTENT_URI, true,
				purchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate, so no change is delivered to a destroyed
		// activity.
		getContentResolver().unregisterContentObserver(purchaseObserver);
		paymentManager.dispose();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The payment manager sees every result first; only a result it does not claim goes to the
		// flow manager.
		if (!paymentManager.handleActivityResult(requestCode, resultCode, data)) {
			flowInvocationManager.onResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == R.id.work_assignments) {
			Intent intent = new Intent(this, AssignmentListActivity.class);
			intent.putExtra(LOCAL_SEL_WORK_ID, workId);
			intent.putExtra(LOCAL_SEL_PROJ_ID, projectId);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The upgrade button buys the project reports for this project and user: the purchase carries
	 * both in its payload, which WorkReportLoader matches before drawing any chart.
	 */
	public View.OnClickListener getBuyButton(View view) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Billing must be set up and the project loaded, since the payload needs the
				// project id.
				if (!billingReady || project == null) {
					Toast.makeText(WorkActivity.this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
					return;
				}
				String userId = ApplicationSettings.getCurrentUserId(WorkActivity.this);
				// Built from the same user id and project id the report loader checks, so a
				// purchase made under another user or project draws no chart.
				String payload = PaymentManager.getEncodedPayload(userId, project.getProjectId());
				paymentManager.launchPurchaseFlow(WorkActivity.this, PaymentManager.SKU_PROJ_RPT,
						REQUEST_PURCHASE, new PaymentManager.PurchaseListener() {
							@Override
							public void onPurchaseFinished(ManagerResult result, Purchase info) {
								// The product is consumable: consuming it stores the purchase
								// locally (PaymentManager's consumption listener).
								if (result.isSuccessful() && info != null) {
									// Consumed only on success with a purchase; a cancelled or
									// failed flow stores nothing.
									paymentManager.consumeAsync(info);
								}
							}
						}, payload);
				// Sent on every click that starts the purchase flow, whether or not the purchase
				// completes.
				SelmetorApplication.sendEvent(WorkActivity.this, "Work", "WorkBuyReports", "Buy Reports Clicked");
			}
		};
	}

	/**
	 * Opens the old work editor on this work; the editor writes back every column it is given.
	 */
	public void invokeWorkEditor() {
		if (work == null) {
			return;
		}
		Intent intent = new Intent(this, WorkEditorActivity.class);
		intent.putExtra("_id", work.getId());
		intent.putExtra("work_serverId", work.getWorkId());
		intent.putExtra("work_projectId", work.getProjectId());
		intent.putExtra("work_flowid", work.getFlowId());
		intent.putExtra("work_name", work.getName());
		intent.putExtra("work_description", work.getDescription());
		intent.putExtra("work_status", work.getStatus());
		intent.putExtra("work_flowtype", work.getFlowType());
		intent.putExtra("work_createdBy", work.getCreatedById());
		// Dates go as epoch milliseconds; a null date sends no extra at all, so the editor sees it
		// as absent.
		if (work.getCreatedOn() != null) {
			intent.putExtra("work_createdon", work.getCreatedOn().getTime());
		}
		if (work.getDueOn() != null) {
			intent.putExtra("work_dueon", work.getDueOn().getTime());
		}
		if (work.getLastUpdate() != null) {
			intent.putExtra("work_lastUpdate", work.getLastUpdate().getTime());
		}
		startActivity(intent);
	}

	/**
	 * Runs the flow as the work list does: the current user's assignment (a notebook's creator's)
	 * is loaded and opened by the invocation manager.
	 */
	public void invokeWorkFlow() {
		if (work == null) {
			return;
		}
		// The manager gets the work before the loader starts, since AssignmentLoaderInvoker hands
		// it the loaded assignment.
		flowInvocationManager.setItemClicked(true);
		flowInvocationManager.setWork(work);
		Bundle args = new Bundle();
		args.putString(AssignmentLoaderInvoker.SEL_WORK_ID, work.getWorkId());
		// Only notebooks are narrowed to the creator; other flows pass just the work id. A null
		// flow type is not "notes".
		if ("notes".equals(work.getFlowType())) {
			args.putString(AssignmentLoaderInvoker.SEL_PERSON_ID, work.getCreatedById());
		}
		// restartLoader drops a previous load for this id, and forceLoad starts the query at once
		// instead of waiting for a start.
		getSupportLoaderManager().restartLoader(ASSIGNMENT_LOADER, args,
				new AssignmentLoaderInvoker(flowInvocationManager)).forceLoad();
	}

	/**
	 * The invite screen opened for this single work, as on the flow page.
	 */
	public void launchNewAssignment() {
		if (work == null || project == null) {
			return;
		}
		Intent intent = new Intent(this, ParticipantInviteActivity.class);
		String projectTitle = project.getName();
		// A one-element array, so the invite covers this work only.
		intent.putExtra("selectedIds", new String[] { work.getWorkId() });
		intent.putExtra("msgTxt", getString(R.string.default_invite_str, projectTitle));
		intent.putExtra("participant_projectId", project.getProjectId());
		intent.putExtra("projectTitle", projectTitle);
		startActivity(intent);
	}

	/**
	 * A touched assignment tile opens the assignment's detail for this work.
	 */
	public void onItemSelected(Assignment item) {
		Intent intent = new Intent(this, WorkDetailActivity.class);
		// The assignment id goes out as both item_id and SERVER_SEL_ASSIGN_ID.
		intent.putExtra("item_id", item.getAssignmentId());
		intent.putExtra(LOCAL_SEL_WORK_ID, workId);
		intent.putExtra(LOCAL_SEL_PROJ_ID, projectId);
		intent.putExtra(SERVER_SEL_ASSIGN_ID, item.getAssignmentId());
		startActivity(intent);
	}

	/** Pages are the fragment views already in the layout; they are kept, never destroyed. */
	private final class WorkPagesAdapter extends PagerAdapter {
		private final int[] titles = { R.string.title_work_page_report, R.string.title_work_page_assignments,
				R.string.title_work_page_details };

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is already in the layout, so it is returned without being added to the
			// container.
			return pages[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// titles is in the same order as pages; a page added to one must be added to the
			// other.
			return getString(titles[position]);
		}
	}
}
