package obbetra.fpuemclgs.dataprovider.safebox;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.valvolio.java.rijndael.AES;

import java.io.File;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The safebox (mode 38): its four boxes, images, music, video and other. It is also the base of
 * the box pages (modes 42 to 49), which list the files of one box, or of a folder inside it, with
 * their real names. In the box folders every name is stored encrypted (AES.encode4Filename): a
 * file's name without its extension, which stays readable, and a folder's whole name.
 */
public class SafeBoxDataProvider extends LocalNormalFileDataProvider {

	/**
	 * The key of the safebox names and of the stored password, as FileOperateToolbarClient uses it.
	 */
	private static final String KEY = "AES_KEY_PLACEHOLDER";

	/** The mode of the page of this page's box (42 to 45); 0 on the safebox page. */
	private final int mBoxMode;
	private final int mHandleMode;

	public SafeBoxDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		this(pageData, viewProvider, 0, Mode.SAFE_BOX_MODE);
	}

	/**
	 * A page of the box whose page has mode boxMode (42 images, 43 music, 44 video, 45 other):
	 * the box itself when handleMode is boxMode, a folder inside it when handleMode is the box's
	 * folder mode (46 to 49).
	 */
	protected SafeBoxDataProvider(LegacyPageData pageData, DataViewProvider viewProvider,
			int boxMode, int handleMode) {
		super(pageData, viewProvider);
		mBoxMode = boxMode;
		mHandleMode = handleMode;
		setSearchClient(null);
		setToolbarClient(getBoxDir() == null ? null : new SafeBoxToolbarClient(this));
	}

	// ------------------------------------------------------------ what a box page names

	/**
	 * The folder of the box this page lists; null for the safebox page, which lists the boxes.
	 */
	private String getBoxDir() {
		switch (mBoxMode) {
		case Mode.SAFE_BOX_IMAGE_MODE:
			return FeUtil.getSafeBoxImagesDirName();
		case Mode.SAFE_BOX_MUSIC_MODE:
			return FeUtil.getSafeBoxMusicName();
		case Mode.SAFE_BOX_VIDEO_MODE:
			return FeUtil.getSafeBoxVideoName();
		case Mode.SAFE_BOX_OTHER_MODE:
			return FeUtil.getSafeBoxOtherDirName();
		default:
			return null;
		}
	}

	/**
	 * The mode of the page a folder of this page opens in: the box's folder mode.
	 */
	private int getSubMode() {
		return mBoxMode == 0 ? Mode.SAFE_BOX_MODE : mBoxMode + 4;
	}

	/**
	 * The name of the page's tab.
	 */
	private int getTabNameId() {
		return mBoxMode == 0 ? R.string.safebox : getBoxNameId(mBoxMode);
	}

	/**
	 * The name of the box whose page has mode boxMode.
	 */
	private static int getBoxNameId(int boxMode) {
		switch (boxMode) {
		case Mode.SAFE_BOX_IMAGE_MODE:
			return R.string.safebox_images;
		case Mode.SAFE_BOX_MUSIC_MODE:
			return R.string.safebox_music;
		case Mode.SAFE_BOX_VIDEO_MODE:
			return R.string.safebox_video;
		default:
			return R.string.safebox_other;
		}
	}

	@Override
	public int getHandleMode() {
		return mHandleMode;
	}

	// ------------------------------------------------------------ names and password

	/**
	 * The name a file is stored under in a box: "report.pdf" becomes the encrypted "report" plus
	 * ".pdf", a name without a dot is encrypted whole.
	 */
	public static String encodeName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return AES.encode4Filename(KEY, name);
		return AES.encode4Filename(KEY, name.substring(0, dot)) + name.substring(dot);
	}

	/**
	 * The real name of a stored name; a name that is not encrypted is given back as it is.
	 */
	public static String decodeName(String name) {
		return AES.decode4Filename(KEY, name);
	}

	/**
	 * The safebox password, or null when none is set.
	 */
	public static String getPassword() {
		String stored = FeApp.getSettings().getSafeBoxPassword();
		if (stored == null || stored.length() == 0)
			return null;
		try {
			String password = AES.decode(KEY, stored);
			return password == null || password.length() == 0 ? null : password;
		} catch (InvalidKeyException e) {
			return null;
		}
	}

	public static boolean checkPassword(String password) {
		String stored = getPassword();
		return stored != null && stored.equals(password);
	}

	/**
	 * Stores the password encrypted (the form FileOperateToolbarClient reads).
	 */
	public static void setPassword(String password) {
		try {
			FeApp.getSettings().setSafeBoxPassword(AES.encode(KEY, password));
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Asks for the safebox password, or for a new one when none is set yet, and runs after once
	 * it was given; a wrong password is refused and after does not run.
	 */
	public static void inputPassword(final Runnable after) {
		final FileLister lister = FileLister.getInstance();
		final boolean isNew = getPassword() == null;
		final EditText edit = new EditText(lister);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setId(R.id.safebox_password);
		new AlertDialog.Builder(lister)
				.setTitle(isNew ? R.string.safebox_set_password : R.string.safebox_enter_password)
				.setView(edit)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String password = edit.getText().toString();
						if (password.length() == 0) {
							FeUtil.showToast(lister, R.string.safebox_password_empty);
							return;
						}
						if (isNew) {
							setPassword(password);
						} else if (!checkPassword(password)) {
							FeUtil.showToast(lister, R.string.safebox_wrong_password);
							return;
						}
						FeApp.setSafeBoxNeedInputPassword(false);
						if (after != null)
							after.run();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// ------------------------------------------------------------ listing

	/**
	 * The folder of the safebox, which holds the four boxes.
	 */
	public static String getSafeBoxDir() {
		return new File(FeUtil.getSafeBoxOtherDirName()).getParent();
	}

	private String getRootDir() {
		return getBoxDir() != null ? getBoxDir() : getSafeBoxDir();
	}

	/**
	 * Lists path when it lies in this page's box; any other path (such as "") lists the box
	 * itself. Hidden files (the box's ".nomedia") are left out.
	 */
	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		FeUtil.createTempFolderIfNotExisted();
		String root = getRootDir();
		if (path == null || !(path.equals(root) || path.startsWith(root + File.separator)))
			path = root;
		File dir = new File(path);
		File[] list = dir.listFiles();
		if (list == null)
			return -1;
		mCurrentDir = new SafeBoxFile(dir, this);
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		for (File f : list) {
			if (!f.getName().startsWith("."))
				files.add(new SafeBoxFile(f, this));
		}
		mFiles = files;
		return mFiles.size();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		FeLogicFile file = mFiles.get(pos);
		if (file.getType() == 1) {
			mPageData.gotoDirGeneric(file.getPath(), getBoxDir() == null ? getBoxMode(file
					.getPath()) : getSubMode());
		} else {
			FileOperator.perform_file_operation(file, getLister());
		}
	}

	/**
	 * The page mode of a box folder of the safebox page; 45 (other) for any other folder.
	 */
	private static int getBoxMode(String path) {
		if (path.equals(FeUtil.getSafeBoxImagesDirName()))
			return Mode.SAFE_BOX_IMAGE_MODE;
		if (path.equals(FeUtil.getSafeBoxMusicName()))
			return Mode.SAFE_BOX_MUSIC_MODE;
		if (path.equals(FeUtil.getSafeBoxVideoName()))
			return Mode.SAFE_BOX_VIDEO_MODE;
		return Mode.SAFE_BOX_OTHER_MODE;
	}

	/**
	 * The text of a row: the box's name on the safebox page, the real name in a box.
	 */
	public String getDisplayName(int pos) {
		FeLogicFile file = mFiles.get(pos);
		if (getBoxDir() == null) {
			int box = getBoxMode(file.getPath());
			if (box != Mode.SAFE_BOX_OTHER_MODE
					|| file.getPath().equals(FeUtil.getSafeBoxOtherDirName()))
				return getLister().getString(getBoxNameId(box));
		}
		return file.getName();
	}

	public String getTabName() {
		return getLister().getString(getTabNameId());
	}

	/**
	 * "Safebox/&lt;box&gt;/&lt;real folder names&gt;" of the listed folder.
	 */
	@Override
	public String getReadablePath() {
		StringBuilder path = new StringBuilder(getLister().getString(R.string.safebox));
		if (getBoxDir() == null || mCurrentDir == null)
			return path.toString();
		path.append('/').append(getLister().getString(getTabNameId()));
		String rel = mCurrentDir.getPath().substring(Math.min(getBoxDir().length(), mCurrentDir
				.getPath().length()));
		for (String part : rel.split(File.separator)) {
			if (part.length() > 0)
				path.append('/').append(decodeName(part));
		}
		return path.toString();
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		return new SafeBoxFile(new File(path), this);
	}

	@Override
	public void setCurrentPathLogicFile(String path) {
		mCurrentDir = new SafeBoxFile(new File(path), this);
	}

	// ------------------------------------------------------------ taking out

	/**
	 * Moves file out of the safebox into the folder dstDir under its real name (a free one when
	 * the name is taken), giving everything inside a folder its real name back. False when it
	 * could not be moved.
	 */
	public boolean takeOut(FeLogicFile file, String dstDir) {
		File src = new File(file.getPath());
		File dir = new File(dstDir);
		if (!dir.isDirectory() && !dir.mkdirs())
			return false;
		String name = decodeName(src.getName());
		File dst = new File(dir, name);
		int dot = name.lastIndexOf('.');
		for (int i = 1; dst.exists(); i++) {
			dst = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + i + ")"
					+ name.substring(dot) : name + " (" + i + ")");
		}
		if (!src.renameTo(dst))
			return false;
		// depth first; a folder gets its real name before its content is walked
		LinkedList<File> toScan = new LinkedList<File>();
		toScan.addFirst(dst);
		while (!toScan.isEmpty()) {
			File[] children = toScan.remove().listFiles();
			if (children == null)
				continue;
			for (File child : children) {
				File renamed = new File(child.getParentFile(), decodeName(child.getName()));
				if (!renamed.getName().equals(child.getName()) && !renamed.exists()
						&& child.renameTo(renamed))
					child = renamed;
				if (child.isDirectory())
					toScan.addFirst(child);
			}
		}
		return true;
	}

	/**
	 * A file in the safebox: named by its real name, while its path is the stored one. The files
	 * made in it (by a paste) get stored names.
	 */
	public static class SafeBoxFile extends LocalFile {
		private final SafeBoxDataProvider mProvider;

		public SafeBoxFile(File file, SafeBoxDataProvider provider) {
			super(file, provider);
			mProvider = provider;
		}

		@Override
		public String getName() {
			return decodeName(super.getName());
		}

		@Override
		public boolean create(String name, int mode) {
			return super.create(encodeName(name), mode);
		}

		@Override
		public FeLogicFile getFile(FeLogicFile parent, String name) {
			return super.getFile(parent, encodeName(name));
		}

		@Override
		protected LocalFile wrap(File f) {
			return new SafeBoxFile(f, mProvider);
		}
	}
}
