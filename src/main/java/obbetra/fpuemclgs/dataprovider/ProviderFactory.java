/*
 * Maps an integer mode to a newly built pair of objects: a DataViewProvider, and a FeDataProvider
 * that wraps the caller's LegacyPageData together with that view provider. Callers go through
 * getProvider, which forwards to a private switch with one branch per supported mode and a default
 * branch for every other value. Nothing is kept between calls, so each request yields new
 * instances and nothing is cached or shared. Two branches also log a menu-click statistic before
 * they build anything.
 */
package obbetra.fpuemclgs.dataprovider;

import obbetra.fpuemclgs.dataprovider.GCloud.GCloudDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloudViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.localGCloud.BackAppListDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.localGCloud.BackAppListViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.type.item.TypeItemDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.type.item.TypeItemViewProvider;
import obbetra.fpuemclgs.dataprovider.app.AppDataProvider;
import obbetra.fpuemclgs.dataprovider.app.AppDataViewProvider;
import obbetra.fpuemclgs.dataprovider.bluetooth.BtObexFtpClientDataProvider;
import obbetra.fpuemclgs.dataprovider.bluetooth.BtObexFtpClientDataViewProvider;
import obbetra.fpuemclgs.dataprovider.bluetooth.BtObexFtpClientListDataProvider;
import obbetra.fpuemclgs.dataprovider.bluetooth.BtObexFtpClientListDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.baidu.BaiduDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.baidu.BaiduDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.boxnet.BoxnetDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.boxnet.BoxnetDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.dropbox.DropboxDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.dropbox.DropboxDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.gdrive.GDriveDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.gdrive.GDriveDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.kanbox.KanboxDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.kanbox.KanboxDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.kdrive.KDriveDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.kdrive.KDriveDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.skydrive.SkyDriveDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.skydrive.SkyDriveDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.sugarsync.SugarSyncDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.sugarsync.SugarSyncDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.ubuntu.UbuntuDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.ubuntu.UbuntuDataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.vdisk.VdiskDataProvider;
import obbetra.fpuemclgs.dataprovider.cloud.vdisk.VdiskDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.ClassDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.ClassDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.apk.ApkDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.apk.ApkDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.compress.CompressedPackageDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.compress.CompressedPackageDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.doc.DocDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.doc.DocDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.downloader.FileDownloaderProvider;
import obbetra.fpuemclgs.dataprovider.clss.downloader.FileDownloaderViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.ebook.EbookDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.ebook.EbookDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.GalleryDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.GalleryDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.VideoDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.VideoDataViewProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataViewProvider;
import obbetra.fpuemclgs.dataprovider.fav.FavDataProvider;
import obbetra.fpuemclgs.dataprovider.fav.FavDataViewProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalRootFileDataProvider;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerDataProvider;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerDataViewProvider;
import obbetra.fpuemclgs.dataprovider.offline.OfflineDataProvider;
import obbetra.fpuemclgs.dataprovider.offline.OfflineDataViewProvider;
import obbetra.fpuemclgs.dataprovider.plugin.PluginDataProvider;
import obbetra.fpuemclgs.dataprovider.plugin.PluginDataViewProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.QuickSendDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.QuickSendDataViewProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.receivefile.QkReciveFileDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.receivefile.QkReciveFileDataViewProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.recentemail.EmailListDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.recentemail.EmailListDataViewProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.sentfile.QkSendFilesDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.sentfile.QkSendFilesDataViewProvider;
import obbetra.fpuemclgs.dataprovider.rar.RarDataProvider;
import obbetra.fpuemclgs.dataprovider.rar.RarDataViewProvider;
import obbetra.fpuemclgs.dataprovider.recyclebin.RecycleBinDataProvider;
import obbetra.fpuemclgs.dataprovider.recyclebin.RecycleBinViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.imagesafe.SafeBoxDataImageProvider;
import obbetra.fpuemclgs.dataprovider.safebox.imagesafe.SafeBoxDataImageViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.imagesafe.SafeBoxDataPhotosProvider;
import obbetra.fpuemclgs.dataprovider.safebox.imagesafe.SafeBoxDataPhotosViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.musicsafe.SafeBoxDataMusicProvider;
import obbetra.fpuemclgs.dataprovider.safebox.musicsafe.SafeBoxDataMusicViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.musicsafe.SafeBoxDataMusicsProvider;
import obbetra.fpuemclgs.dataprovider.safebox.musicsafe.SafeBoxDataMusicsViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.othersafe.SafeBoxDataOtherProvider;
import obbetra.fpuemclgs.dataprovider.safebox.othersafe.SafeBoxDataOtherViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.othersafe.SafeBoxDataOthersProvider;
import obbetra.fpuemclgs.dataprovider.safebox.othersafe.SafeBoxDataOthersViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.videosafe.SafeBoxDataVideoProvider;
import obbetra.fpuemclgs.dataprovider.safebox.videosafe.SafeBoxDataVideoViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.videosafe.SafeBoxDataVideosProvider;
import obbetra.fpuemclgs.dataprovider.safebox.videosafe.SafeBoxDataVideosViewProvider;
import obbetra.fpuemclgs.dataprovider.search.AppSearchResultDataProvider;
import obbetra.fpuemclgs.dataprovider.search.AppSearchResultViewProvider;
import obbetra.fpuemclgs.dataprovider.search.SearchResultDataProvider;
import obbetra.fpuemclgs.dataprovider.search.SearchResultViewProvider;
import obbetra.fpuemclgs.dataprovider.tag.TagDataProvider;
import obbetra.fpuemclgs.dataprovider.tag.TagViewProvider;
import obbetra.fpuemclgs.dataprovider.tag.tagitem.TagItemDataProvider;
import obbetra.fpuemclgs.dataprovider.tag.tagitem.TagItemDataViewProvider;
import obbetra.fpuemclgs.dataprovider.tool.ToolDataProvider;
import obbetra.fpuemclgs.dataprovider.tool.ToolDataViewProvider;
import obbetra.fpuemclgs.dataprovider.vfs.VFSDataProvider;
import obbetra.fpuemclgs.dataprovider.vfs.VFSDataViewProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.statistics.StatisticsHelper;

/**
 * The class declares no fields, so calls cannot affect one another through shared state, and all
 * of its work happens in the two static methods.
 */
public class ProviderFactory
{
    /**
     * Public entry point. It only swaps its arguments into the order getNewProviderInstance takes,
     * so the result for a given mode is whatever that switch builds. The wildcard-typed page data
     * goes on unchanged to a raw LegacyPageData parameter. Neither argument is checked here, so a
     * null pageData reaches the provider constructors as is.
     */
    public static FeDataProvider getProvider(LegacyPageData<?> pageData,int mode) {

        return getNewProviderInstance(mode,pageData);
    }

    /**
     * Every branch takes the same two steps: it creates the view provider first, then passes it
     * with pageData to the data provider's constructor, so the data provider has its view provider
     * from construction on. If a constructor throws, the exception leaves this method and no
     * provider is returned. For example, Mode.DROPBOX_MODE yields a DropboxDataProvider holding a
     * new DropboxDataViewProvider.
     */
    private static FeDataProvider getNewProviderInstance(int mode, LegacyPageData pageData) {
        // Declared without a value. The compiler accepts the final return only because every case,
        // default included, assigns this before leaving the switch.
        FeDataProvider p;
        // Case labels must be distinct compile-time constants. The literal 76 below shares this
        // label space with the Mode constants, so no Mode constant listed here may equal 76 or
        // another label, or the switch fails to compile. Any value that matches no label goes to
        // default.
        switch (mode) {
            // Each case body sits in its own braces so that the local vp can be declared anew in
            // every branch; without them, the repeated declarations would clash in the single
            // scope of the switch.
            case Mode.LOCAL_ROOT_MODE: {
                DataViewProvider vp = new LocalFileDataViewProvider();
                // The root variant uses the same view provider class as the default branch, so the
                // two local file modes differ only in their data provider.
                p = new LocalRootFileDataProvider(pageData, vp);
            }
            break;
            // Matched by a bare literal rather than a Mode constant; it selects the Tool provider
            // pair.
            case 76: {
                DataViewProvider vp = new ToolDataViewProvider();
                p = new ToolDataProvider(pageData, vp);
            }
            break;
            case Mode.BOOKMARK_MODE: {
                DataViewProvider vp = new FavDataViewProvider();
                p = new FavDataProvider(pageData, vp);
            }
            break;
            // Here as in every branch, the caller's pageData object itself is passed on; the
            // factory builds no copy or derived page data.
            case Mode.NETWORK_SERVER_MODE: {
                DataViewProvider vp = new NetworkServerDataViewProvider();
                p = new NetworkServerDataProvider(pageData, vp);
            }
            break;
            case Mode.APP_MODE: {
                DataViewProvider vp = new AppDataViewProvider();
                p = new AppDataProvider(pageData, vp);
            }
            break;
            case Mode.VFS_MODE: {
                DataViewProvider vp = new VFSDataViewProvider();
                p = new VFSDataProvider(pageData, vp);
            }
            break;
            // File search results. Application search is a separate mode, APP_SEARCH_MODE, with
            // its own pair further down.
            case Mode.SEARCH_RESULT_MODE: {
                DataViewProvider vp = new SearchResultViewProvider();
                p = new SearchResultDataProvider(pageData, vp);
            }
            break;

            // Each CLASS_ mode that follows has its own provider pair; none of them reuses the
            // generic ClassDataProvider or ClassDataViewProvider.
            case Mode.CLASS_MODE: {
                DataViewProvider vp = new ClassDataViewProvider();
                p = new ClassDataProvider(pageData, vp);
            }
            break;

            // The image category is served by the Gallery pair, while its CLASS_IMAGE_PHOTOS and
            // CLASS_IMAGE_PICTURES subsets have separate pairs further down.
            case Mode.CLASS_IMAGE_MODE: {
                DataViewProvider vp = new GalleryDataViewProvider();
                p = new GalleryDataProvider(pageData, vp);
            }
            break;

            case Mode.CLASS_VIDEO_MODE: {
                DataViewProvider vp = new VideoDataViewProvider();
                p = new VideoDataProvider(pageData, vp);
            }
            break;

            case Mode.CLASS_MUSIC_MODE: {
                DataViewProvider vp = new MusicDataViewProvider();
                p = new MusicDataProvider(pageData, vp);
            }
            break;

            case Mode.CLASS_DOC_MODE: {
                DataViewProvider vp = new DocDataViewProvider();
                p = new DocDataProvider(pageData, vp);
            }
            break;

            case Mode.CLASS_APK_MODE: {
                DataViewProvider vp = new ApkDataViewProvider();
                p = new ApkDataProvider(pageData, vp);
            }
            break;

            // There are two Bluetooth modes: this one uses the client data provider and the next
            // uses the client list provider, each with its matching view provider.
            case Mode.BT_OBEX_CLIENT_MODE: {
                DataViewProvider vp = new BtObexFtpClientDataViewProvider();
                p = new BtObexFtpClientDataProvider(pageData, vp);
            }
            break;
            case Mode.BT_OBEX_CLIENT_SEARCH_MODE: {
                DataViewProvider vp = new BtObexFtpClientListDataViewProvider();
                p = new BtObexFtpClientListDataProvider(pageData, vp);
            }
            break;

            // Compressed-package category. The RAR_MODE branch further down uses a different pair.
            case Mode.CLASS_COMPRESS_PACK_MODE: {
                DataViewProvider vp = new CompressedPackageDataViewProvider();
                p = new CompressedPackageDataProvider(pageData, vp);
            }
            break;

            //云存储
            case Mode.BOXNET_MODE:{
                // The cloud branches are not grouped together. Boxnet and Dropbox come here, while
                // Kanbox, SugarSync, Vdisk, KDrive, Baidu, SkyDrive, GDrive and Ubuntu appear
                // further down among other modes. The order of cases has no effect on which label
                // matches.
                DataViewProvider vp = new BoxnetDataViewProvider();
                p = new BoxnetDataProvider(pageData, vp);
            }
            break;
            case Mode.DROPBOX_MODE:{
                DataViewProvider vp = new DropboxDataViewProvider();
                p = new DropboxDataProvider(pageData, vp);
            }
            break;
            //解压缩
            case Mode.RAR_MODE:{
               // Records a menu click with code 33 before any object is built. The count is
               // therefore taken every time this factory serves RAR_MODE, even if a constructor
               // below then throws.
               StatisticsHelper.recordMenuClick(33);
                DataViewProvider vp = new RarDataViewProvider();
                p = new RarDataProvider(pageData, vp);
            }
            break;

            case Mode.KANBOX_MODE:{
                DataViewProvider vp = new KanboxDataViewProvider();
                p = new KanboxDataProvider(pageData, vp);
            }
            break;

            case Mode.SugarSyncMode:{
                DataViewProvider vp = new SugarSyncDataViewProvider();
                p = new SugarSyncDataProvider(pageData, vp);
            }
            break;

            case Mode.VDISK_MODE:{
                DataViewProvider vp = new VdiskDataViewProvider();
                p = new VdiskDataProvider(pageData, vp);
            }
            break;

            case Mode.KDRIVE_MODE:{
                DataViewProvider vp = new KDriveDataViewProvider();
                p = new KDriveDataProvider(pageData, vp);
            }
            break;

            case Mode.BAIDU_CLOUD_DISK:{
                DataViewProvider vp = new BaiduDataViewProvider();
                p = new BaiduDataProvider(pageData, vp);
            }
            break;

            case Mode.PLUGIN_MANAGER:{
                DataViewProvider vp = new PluginDataViewProvider();
                p = new PluginDataProvider(pageData, vp);
            }
            break;

            // Application search results, kept apart from the file search pair under
            // SEARCH_RESULT_MODE.
            case Mode.APP_SEARCH_MODE:{
                DataViewProvider vp = new AppSearchResultViewProvider();
                p = new AppSearchResultDataProvider(pageData, vp);
            }
            break;

            case Mode.SKYDRIVE_MODE: {
                DataViewProvider vp = new SkyDriveDataViewProvider();
                p = new SkyDriveDataProvider(pageData, vp);
            }
            break;
            case Mode.GDRIVE_MODE: {
                DataViewProvider vp = new GDriveDataViewProvider();
                p = new GDriveDataProvider(pageData, vp);
            }
            break;
            case Mode.CLASS_EBOOK:{
                DataViewProvider vp = new EbookDataViewProvider();
                p = new EbookDataProvider(pageData, vp);
            }
            break;
            // Top-level safe box pair. The eight SAFE_BOX_ modes below split it by media type,
            // each in a singular and a plural form with its own pair.
            case Mode.SAFE_BOX_MODE:{
                DataViewProvider vp = new SafeBoxDataViewProvider();
                p = new SafeBoxDataProvider(pageData, vp);
            }
            break;
            case Mode.CLASS_IMAGE_PHOTOS:{
                DataViewProvider vp = new PhotosDataViewProvider();
                p = new PhotosDataProvider(pageData, vp);
            }
            break;
            case Mode.CLASS_IMAGE_PICTURES:{
                DataViewProvider vp = new PicturesDataViewProvider();
                p = new PicturesDataProvider(pageData, vp);
            }
            break;

            case Mode.SAFE_BOX_IMAGE_MODE:{
                DataViewProvider vp = new SafeBoxDataImageViewProvider();
                p = new SafeBoxDataImageProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_MUSIC_MODE:{
                DataViewProvider vp = new SafeBoxDataMusicViewProvider();
                p = new SafeBoxDataMusicProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_VIDEO_MODE:{
                DataViewProvider vp = new SafeBoxDataVideoViewProvider();
                p = new SafeBoxDataVideoProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_OTHER_MODE:{
                DataViewProvider vp = new SafeBoxDataOtherViewProvider();
                p = new SafeBoxDataOtherProvider(pageData, vp);
            }
            break;
            // The plural image mode uses the Photos pair, while the singular SAFE_BOX_IMAGE_MODE
            // above uses the Image pair. The music, video and other modes instead just add an s
            // for their plural pairs.
            case Mode.SAFE_BOX_IMAGES_MODE:{
                DataViewProvider vp = new SafeBoxDataPhotosViewProvider();
                p = new SafeBoxDataPhotosProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_MUSICS_MODE:{
                DataViewProvider vp = new SafeBoxDataMusicsViewProvider();
                p = new SafeBoxDataMusicsProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_VIDEOS_MODE:{
                DataViewProvider vp = new SafeBoxDataVideosViewProvider();
                p = new SafeBoxDataVideosProvider(pageData, vp);
            }
            break;
            case Mode.SAFE_BOX_OTHERS_MODE:{
                DataViewProvider vp = new SafeBoxDataOthersViewProvider();
                p = new SafeBoxDataOthersProvider(pageData, vp);
            }
            break;
            case Mode.UBUNTU_ONE_MODE:{
                DataViewProvider vp = new UbuntuDataViewProvider();
                p = new UbuntuDataProvider(pageData, vp);
            }
            break;

            case Mode.CLASS_VIDEO_LOCAL:{
                // Logs code 12 before construction, as RAR_MODE does with 33; these two are the
                // only branches that make a statistics call.
                StatisticsHelper.recordMenuClick(12);
                DataViewProvider vp = new LocalVideoDataViewProvider();
                p = new LocalVideoDataProvider(pageData, vp);
            }
            break;
            // Quick-send family: the base mode and its sent, received and email-list modes each
            // map to their own pair.
            case Mode.QUICK_SEND_MODE:{
                DataViewProvider vp = new QuickSendDataViewProvider();
                p = new QuickSendDataProvider(pageData, vp);
            }
            break;
            case Mode.QUICK_SEND_SENT_MODE:{
                DataViewProvider vp = new QkSendFilesDataViewProvider();
                p = new QkSendFilesDataProvider(pageData, vp);
            }
            break;
            case Mode.QUICK_SEND_RECIVE_MODE:{
                DataViewProvider vp = new QkReciveFileDataViewProvider();
                p = new QkReciveFileDataProvider(pageData, vp);
            }
            break;
            case Mode.QUICK_SEND_EMAIL_LIST_MODE:{
                DataViewProvider vp = new EmailListDataViewProvider();
                p = new EmailListDataProvider(pageData, vp);
            }
            break;
            case Mode.FILE_DOWNLOADER:{
                DataViewProvider vp = new FileDownloaderViewProvider();
                p = new FileDownloaderProvider(pageData, vp);
            }
            break;
            case Mode.RECYCLEBIN:{
                DataViewProvider vp = new RecycleBinViewProvider();
                p = new RecycleBinDataProvider(pageData, vp);
            }
            break;
            // TAG and TAGITEM use separate pairs with no provider classes in common.
            case Mode.TAG:{
                DataViewProvider vp = new TagViewProvider();
                p = new TagDataProvider(pageData, vp);
            }
            break;
            case Mode.TAGITEM:{
                DataViewProvider vp = new TagItemDataViewProvider();
                p = new TagItemDataProvider(pageData, vp);
            }
            break;

            /* g云 */
            case Mode.CLOUDBACKUP:{
                // The CLOUDBACKUP family has three modes: this base pair, CLOUDBACKUPTypeITEM and
                // CLOUDBACKUPType, each with classes from the GCloud package tree.
                DataViewProvider vp = new GCloudViewProvider();
                p = new GCloudDataProvider(pageData, vp);
            }
            break;

             // Listed before CLOUDBACKUPType, which changes nothing, because the labels are
             // distinct constants and at most one can match.
             case Mode.CLOUDBACKUPTypeITEM:{
                DataViewProvider vp = new TypeItemViewProvider();
                p = new TypeItemDataProvider(pageData, vp);
            }
             break;
            case Mode.CLOUDBACKUPType:{
                DataViewProvider vp = new TypeViewProvider();
                p = new TypeDataProvider(pageData, vp);
            }
            break;

            case Mode.OFFLINE_DOWNLOAD_MODE:{ //本地g云
                DataViewProvider vp = new OfflineDataViewProvider();
                p = new OfflineDataProvider(pageData, vp);
            }
             break;

            case Mode.RESTORE_MODE:{ //已备份应用
                // The classes for this label come from the localGCloud package, although the label
                // itself is RESTORE_MODE.
                DataViewProvider vp = new BackAppListViewProvider();
                p = new BackAppListDataProvider(pageData, vp);
            }
             break;
            // Fallback for every mode not listed above, unknown values included: a normal local
            // file listing with the same view provider class as LOCAL_ROOT_MODE. Because of this
            // branch, the method never rejects a mode value.
            default:
            {
                DataViewProvider vp = new LocalFileDataViewProvider();
                p = new LocalNormalFileDataProvider(pageData, vp);
            }
        }
        // Always a new, non-null object, since every path assigns the result of a constructor
        // call. This class keeps no reference to it, so each call hands back a distinct instance.
        return p;
    }
}
