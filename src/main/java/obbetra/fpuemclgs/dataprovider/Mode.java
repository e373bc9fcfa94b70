package obbetra.fpuemclgs.dataprovider;

/**
 * 核心数据结构。
 * 
 * 数据分多种模式。
 */

public interface Mode {

	/**
	 * FE的正常文件系统数据源，第一层数据源
	 */
	int LOCAL_DIR_MODE = 0;
	
	/**
	 * All constants here share one int space, so each value must stay unique; the list is not in
	 * numeric order, so check the whole interface before adding one.
	 */
	int VFS_MODE = 9;
	
	int SEARCH_RESULT_MODE = 11;
	
    // 分类模式
    int CLASS_MODE = 12;

    // 图片模式
    int CLASS_IMAGE_MODE = 13;
    
    // 视频
    int CLASS_VIDEO_MODE = 14;
    
    // 音乐
    int CLASS_MUSIC_MODE = 15;
    
    
    // DOC
    int CLASS_DOC_MODE = 16;
    
    // 应用
    int CLASS_APK_MODE = 17;
    
    // 蓝牙客户端
    int BT_OBEX_CLIENT_MODE = 18;
    
    // 蓝牙搜索客户端
    int BT_OBEX_CLIENT_SEARCH_MODE = 19;
    
    // 压缩包内
    int CLASS_COMPRESS_PACK_MODE = 20;
    
    // box.net
    int BOXNET_MODE = 21;
    
    // dropbox
    int DROPBOX_MODE = 22;
    
    // rar
    int RAR_MODE = 23;
    
    // 7cbox
    int SEVENCBOX_MODE = 24;
    
    // kanbox
    int KANBOX_MODE = 25;
    
    // sugarsync
    int SugarSyncMode = 26;
    
    // vdisk
    int VDISK_MODE = 27;
    
    // kdrive
    int KDRIVE_MODE = 28;
    
    // BAIDU_CLOUD_DISK
    int BAIDU_CLOUD_DISK = 29;
    
    // 插件列表
    int PLUGIN_MANAGER = 30;
    
    // APP 搜索
    int APP_SEARCH_MODE = 31;
    
    // SKYDRIVE_MODE
    int SKYDRIVE_MODE = 32;
    
    // GDRIVE_MODE
    int GDRIVE_MODE = 33;
    
    // FTP_SHARING_MODE
    int FTP_SHARING_MODE = 34;
    
    // WEB_SHARING_MODE
    int WEB_SHARING_MODE = 35;
    
    // 电子书
    int CLASS_EBOOK = 36;
    
    // DLNA_SHARING_MODE
    int DLNA_SHARING_MODE = 37;
    
    // 隐私箱
    int SAFE_BOX_MODE = 38;

    // IMAGE_PHOTOS
    int CLASS_IMAGE_PHOTOS = 39;
    
    // IMAGE_PICTURES
    int CLASS_IMAGE_PICTURES = 40;
    
    // 隐私箱相片
    int SAFE_BOX_IMAGE_MODE = 42;
    
    // 隐私箱音乐
    int SAFE_BOX_MUSIC_MODE = 43;

    // 隐私箱视频
    int SAFE_BOX_VIDEO_MODE = 44;

    // 隐私箱其他文件
    int SAFE_BOX_OTHER_MODE = 45;

    // 隐私箱照片列表
    int SAFE_BOX_IMAGES_MODE = 46;

    // 隐私箱音乐列表
    int SAFE_BOX_MUSICS_MODE = 47;

    // 隐私箱视频列表
    int SAFE_BOX_VIDEOS_MODE = 48;

    // 隐私箱其余文件列表
    int SAFE_BOX_OTHERS_MODE = 49;
    
 // UBUNTU ONE
    int UBUNTU_ONE_MODE = 50;
    
 // Local video file
    int CLASS_VIDEO_LOCAL = 51;
    
 // YouTube video file
    int CLASS_VIDEO_YOUTUBE = 52;
    
    
    //Quick Send模块   Start  
    /**
     * Application Quick send mode
     */
    int  QUICK_SEND_MODE      = 53;
    int  QUICK_SEND_SENT_MODE = 54;
    int  QUICK_SEND_RECIVE_MODE = 55;
    int  QUICK_SEND_EMAIL_LIST_MODE = 56;
    /**
     * Login states are numbered like modes, as 57 and 58, so they must not collide with any mode
     * value.
     */
    int  logged_in  = 57;
    int  not_logged_in = 58;
    
    //Quick Send模块   End
    
    int app_recommend = 59;
    int game_recommend= 60;
    int get_new_plug = 61;
    /**
     * 直通车根目录
     */
    int	LOCAL_ROOT_MODE	= 81;
    
    /**
     * Modes 2, 3 and 4 are declared here, far from 0; values 1, 5 to 8 and 10 are not used
     * anywhere in this interface.
     */
    int BOOKMARK_MODE = 2;   //快捷方式的模式
    
    int NETWORK_SERVER_MODE = 3; //连接到网络上的模式
    
    int APP_MODE = 4;  //应用选择（view by applications/..）里面应用模式
    
    int APP_AD = 75;
    
    //Application
    
	int enable_wifi_recv = 66;
	
	/**
	 * These run down from 66 to 63 and then 67, so the last line's value plus one may already be
	 * taken.
	 */
	int start_share_via_bluetooth = 65;
	
	int start_share_via_ftp = 64;
	
	int start_web_pc_suite = 63;
	
	int start_share_dlna = 67;
	
	// theme manager
	int theme_manager = 68;
	
	// memory manager
	int	memorymanager = 69;
	int message_center = 70;
	// one click cleaner
	int	one_click_cleaner = 71;
	
	int safe_box = 72;
	
	int quick_send = 73;
	
	/**
	 *   plugin Manager list
	 */
	int NEW_PLUGIN = 74 ;
	
	/**
	 *  断点续传
	 */
	int FILE_DOWNLOADER = 77;
	
	/**
	 *  标签模式
	 */
	int TAG = 78;
	
	/**
	 *  标签文件
	 */
	int TAGITEM = 79;
	
	/**
	 *  回收站
	 */
	int RECYCLEBIN = 80;
	
	int CLOUDBACKUP = 82; //备份中心
	
	int CLOUDBACKUPTypeITEM = 83; //备份中心TYPE item
	
	int CLOUDBACKUPType = 84; //备份中心TYPE
	
    int fe_shop = 85;
    
    /**
     * Gaps below the top remain at 41, 62 and 76; 87 is the highest value.
     */
    int OFFLINE_DOWNLOAD_MODE = 86;
    
    /**
     * 恢复模式
     */
    int	RESTORE_MODE = 87;
}
