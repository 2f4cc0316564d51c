/*
 * Backs the new-post screen: it holds the picked media and camera options, builds the album list
 * from the device MediaStore, and serves a chosen album's media as a paged list.
 * getAllMediaFolders runs on a background thread and posts a list that starts with galleryAlbum.
 * Next come one album per image bucket, merged with video buckets of the same folderName, and
 * otherAlbum comes last. getMedias picks a loader for the album and replaces factory with a
 * SimpleListDataSourceFactory whose lambda queries MediaStore. It then rebuilds stateLiveData and
 * mediaLiveData before calling onDone, so callers should read those fields after onDone.
 * invalidateDataSource and retry act on whatever data source the current factory last produced.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.dradavia.zoopix.android.model.Album
import com.dradavia.zoopix.android.model.GalleryMedia
import com.dradavia.zoopix.android.model.MediaType
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.adapter.datasource.NetworkState
import com.dradavia.zoopix.android.view.adapter.datasource.SimpleListDataSourceFactory
import java.util.Calendar
import java.util.Locale
import org.jetbrains.anko.doAsync
import timber.log.Timber

/**
 * As an AndroidViewModel it reaches the ContentResolver through getApplication, cast to
 * ZoopixApplication for every query below.
 */
class NewPostViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * The paging factory behind mediaLiveData, replaced on every getMedias call; while it is null,
     * invalidateDataSource and retry do nothing.
     */
    var factory: SimpleListDataSourceFactory<GalleryMedia>? = null
    var selectedMedia: GalleryMedia? = null
    var selectedTab = 0
    var isSquareCropped = false

    var isFlashEnabled = false

    /**
     * Follows, through switchMap, the state of the newest data source the factory emits; null
     * until getMedias has run.
     */
    var stateLiveData: LiveData<NetworkState>? = null

    /**
     * Built with pages of 30 and no placeholders, and replaced with each new factory, so observers
     * of an older instance stop seeing updates.
     */
    var mediaLiveData: LiveData<PagedList<GalleryMedia>>? = null

    /**
     * Filled with postValue from the doAsync thread in getAllMediaFolders, so observers receive it
     * on the main thread.
     */
    var albums = MutableLiveData<ArrayList<Album>>()
    var albumSelected = MutableLiveData<Album>()
    var fromPetshow = MutableLiveData<Boolean>()
    var hashTag = MutableLiveData<String?>()

    /**
     * Always first in the posted album list; getMedias sends an album equal to this one to
     * getGallery, which lists images and videos from every folder.
     */
    val galleryAlbum = Album("Gallery", "", 0, MediaType.ALL)
    /**
     * Always last in the posted album list, even when loading threw; its MediaType.OTHER falls to
     * the getAll branch of getMedias.
     */
    val otherAlbum = Album("Other", "", 0, MediaType.OTHER)

    /**
     * Set at once (the view model is made on the main thread), so the values NewPostFragment sets
     * from its arguments right after are not overwritten later.
     */
    init {
        fromPetshow.value = false
        hashTag.value = null
    }

    /**
     * Builds the album list off the main thread and posts it to albums; on an exception it still
     * posts whatever was gathered, framed by galleryAlbum and otherAlbum.
     */
    fun getAllMediaFolders() {

        doAsync {

            val folders = arrayListOf<String>()

            val albumList = arrayListOf<Album>()

            albumList.add(galleryAlbum)

            var cursor: Cursor? = null
            try {
                val uriImages: Uri
                uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                val projectionPhotos = arrayOf(
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA
                )

                // Closes the implicit parenthesis so the query groups rows by bucket
                val selection = "1) GROUP BY 1,(2"
                // Buckets come back newest first, ranked by the latest DATE_TAKEN among each
                // bucket's images.
                val sortOrder = "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC"

                cursor = getApplication<ZoopixApplication>().contentResolver.query(
                    uriImages,
                    projectionPhotos,
                    selection,
                    null,
                    sortOrder
                )

                if (cursor != null) {
                    // getColumnIndexOrThrow throws if a column is missing; the catch below turns
                    // that into a logged, partial list.
                    val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val bucketNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    // Each row of the grouped cursor stands for one bucket, and its DATA comes
                    // from one image row of that bucket.
                    while (cursor.moveToNext()) {
                        val data = cursor.getString(dataColumn)
                        Timber.d("77777 ff -> bucket name: ${cursor.getString(bucketNameColumn)}")

                        val name = cursor.getString(bucketNameColumn)

                        // The count is of the images in folders of this name, the albums'
                        // names, not of every path that contains the name.
                        val selectionArgsBucket = arrayOf<String>(name ?: "")

                        val projectionBucket = arrayOf(
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                        )
                        // One extra count query per bucket; its row count becomes the album's
                        // count, so two buckets with the same display name in different paths each
                        // get the combined count.
                        val cursorBucket = getApplication<ZoopixApplication>().contentResolver.query(
                            uriImages,
                            projectionBucket, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ", selectionArgsBucket,
                            null
                        )

                        // If this cursor is null the bucket is skipped with no album and no
                        // analytics event.
                        if (cursorBucket != null) {
                            Timber.d("bucket size: ${cursorBucket.count}")
                            // A bucket whose DATA is null or empty is dropped.
                            if (data != null && data.isNotEmpty()) {
                                folders.add(data)
                                // A null name is reported to analytics instead of making an album;
                                // the count above was queried with an empty string in its place.
                                if (cursor.getString(bucketNameColumn) == null) {
                                    AnalyticsUtils.trackCustomLoadGalleryEvent("null images folder name!!")
                                } else {
                                    albumList.add(
                                        Album(
                                            cursor.getString(bucketNameColumn), data,
                                            cursorBucket.count, MediaType.IMAGE
                                        )
                                    )
                                }
                            }

                            // Closed on every pass, so no per-bucket cursor stays open.
                            cursorBucket.close()
                        }
                    }
                    cursor.close()
                } else {
                    AnalyticsUtils.trackCustomLoadGalleryEvent("getAllMediaFolders cursor is null")
                }
                // Runs after the image cursor is closed. An image album of 12 and a video album of
                // 3 with the same folderName become one album of 15 typed ALL, which getMedias
                // routes to getAll. Only the first match is merged, and video-only buckets are
                // appended after all image albums with their VIDEO type.
                for (videoAlbum in getVideoFolders()) {
                    val album = albumList.find { it.folderName == videoAlbum.folderName }
                    if (album != null) {
                        album.count += videoAlbum.count
                        album.mediaType = MediaType.ALL
                    } else albumList.add(videoAlbum)
                }

            } catch (e: Exception) {
                // Logged and tracked; albums gathered before the throw are kept and still posted
                // below.
                Timber.e(e, "Exception ocurred in getAllMediaFolders: ${e.localizedMessage}")

                AnalyticsUtils.trackCustomLoadGalleryEvent("Exception ocurred in getAllMediaFolders: ${e.message}")
            }

            albumList.add(otherAlbum)
            // postValue because this runs on the doAsync thread, not the main thread.
            albums.postValue(albumList)
        }

    }

    /**
     * Reads up to limit images, then up to limit videos, each newest first from offset, and
     * returns them concatenated without sorting across the two, so a limit of 60 can yield 120
     * items; getGallery does the sort.
     */
    private fun getAllMedia(limit: Int, offset: Int): ArrayList<GalleryMedia> {
        val media = arrayListOf<GalleryMedia>()
        val uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val projectionPhotos = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE
        )
        // LIMIT and OFFSET ride in the sort-order string, so the provider's ORDER BY clause also
        // bounds the rows.
        val sortOrder =
            MediaStore.Images.Media.DATE_ADDED + " desc limit " + limit + " offset " + offset

        val cursorImg: Cursor? = getApplication<ZoopixApplication>().contentResolver.query(
            uriImages,
            projectionPhotos,
            null,
            null,
            sortOrder
        )

        if (cursorImg != null) {
            val dataColumn = cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val mimeTypeColumn = cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val sizeColumn = cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateColumn = cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val bucketNameColumn =
                cursorImg.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // One Calendar is reused across rows; Calendar.getTime builds a new Date each call, so
            // every item keeps its own date.
            val smsDate: Calendar = Calendar.getInstance(Locale.ENGLISH)

            while (cursorImg.moveToNext()) {
                val data = cursorImg.getString(dataColumn)
                Timber.d("77777 -> bucket name: ${cursorImg.getString(bucketNameColumn)}")

                // Rows without a path are skipped, so a call can return fewer than limit items of
                // a kind.
                if (data != null && data.isNotEmpty()) {
                    val image = GalleryMedia(
                        data
                    )
                    image.mimeType = cursorImg.getString(mimeTypeColumn)
                    image.size = cursorImg.getLong(sizeColumn)
                    image.mediaType = MediaType.IMAGE

                    // DATE_ADDED is stored in seconds, so 1,500 becomes 1,500,000 milliseconds.
                    smsDate.timeInMillis = cursorImg.getLong(dateColumn) * 1000
                    image.dateAdded = smsDate.time
                    media.add(image)
                }
            }
            cursorImg.close()
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("getAllMedia -images- cursor is null")
        }


        val uriVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val projectionVideos = arrayOf(
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION
        )

        // The same sortOrder is reused, so limit and offset bound the videos separately from the
        // images.
        val cursor = getApplication<ZoopixApplication>().contentResolver.query(
            uriVideos,
            projectionVideos,
            null,
            null,
            sortOrder
        )

        if (cursor != null) {
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)

            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val bucketNameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)

            val smsDate: Calendar = Calendar.getInstance(Locale.ENGLISH)
            while (cursor.moveToNext()) {
                val data = cursor.getString(dataColumn)
                Timber.d("77777 -> bucket name: ${cursor.getString(bucketNameColumn)}")
                if (data != null && data.isNotEmpty()) {
                    val image = GalleryMedia(
                        data
                    )
                    image.mimeType = cursor.getString(mimeTypeColumn)
                    image.size = cursor.getLong(sizeColumn)
                    image.mediaType = MediaType.VIDEO
                    smsDate.timeInMillis = cursor.getLong(dateColumn) * 1000
                    image.dateAdded = smsDate.time
                    // Duration is copied from the DURATION column as stored, and only on this
                    // video pass.
                    image.duration = cursor.getLong(durationColumn)
                    media.add(image)
                }
            }
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("getAllMedia -videos- cursor is null")
        }
        cursor?.close()

        return media
    }

    /**
     * Returns one Album per video bucket, with a count of the videos in folders of its name.
     * Returns an empty list if the grouped query yields no cursor.
     */
    private fun getVideoFolders(): ArrayList<Album> {
        val videoFolders = arrayListOf<Album>()

        val uriVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        var cursor: Cursor? = null

        var projectionVideos = arrayOf(
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA
        )

        // Closes the implicit parenthesis so the query groups rows by bucket
        val selection = "1) GROUP BY 1,(2"
        // Ordered like the image buckets, by each bucket's newest DATE_TAKEN.
        val sortOrder = "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC"

        cursor = getApplication<ZoopixApplication>().contentResolver.query(
            uriVideos,
            projectionVideos,
            selection,
            null,
            sortOrder
        )

        if (cursor != null) {

            val bucketNameColumn =
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            while (cursor.moveToNext()) {
                Timber.d("77777 vv -> bucket video: ${cursor.getString(bucketNameColumn)}")
                Timber.d("77777 vv -> bucket video: ${cursor.getString(dataColumn)}")
                val name = cursor.getString(bucketNameColumn)
                val selectionArgsVideo = arrayOf<String>(name ?: "")

                // Narrowed for the per-bucket count query; the grouped cursor was already built
                // with the wider projection.
                projectionVideos = arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME
                )
                // Counts every video whose display name equals this bucket's, across all paths.
                val cursorBucket = getApplication<ZoopixApplication>().contentResolver.query(
                    uriVideos,
                    projectionVideos, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? ", selectionArgsVideo,
                    null
                )
                if (cursorBucket != null) {
                    Timber.d("bucket size: ${cursorBucket.count}")
                    // Only a null name skips the bucket here; DATA is not checked, unlike the
                    // image pass.
                    if (cursor.getString(bucketNameColumn) == null) {
                        AnalyticsUtils.trackCustomLoadGalleryEvent("null video folder name!!")
                    } else {
                        videoFolders.add(
                            Album(
                                cursor.getString(bucketNameColumn),
                                cursor.getString(dataColumn),
                                cursorBucket.count, MediaType.VIDEO
                            )
                        )
                    }
                    cursorBucket.close()
                } else {
                    // A null count cursor is tracked and that bucket gets no album.
                    AnalyticsUtils.trackCustomLoadGalleryEvent("getVideoFolders cursorBucket is null")
                }
            }
            cursor.close()
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("getVideoFolders cursor is null")
        }

        return videoFolders
    }

    /**
     * Routes the gallery album to getGallery, VIDEO and IMAGE to their single-kind loaders, and
     * any other type, ALL from a merged bucket and OTHER included, to getAll.
     */
    fun getMedias(album: Album, onDone: () -> Unit) {
        if (album == galleryAlbum) getGallery(onDone)
        else when (album.mediaType) {
            MediaType.VIDEO -> getVideos(album, onDone)
            MediaType.IMAGE -> getImages(album, onDone)
            else -> getAll(album, onDone)
        }
    }

    private fun getAll(album: Album, onDone: () -> Unit) {
        val pagedListConfig = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false)
            .build()
        // The lambda receives an offset and a limit and returns that page of items for the data
        // source.
        factory = SimpleListDataSourceFactory(
            getApplication<Application>()
        ) { offset, limit ->
            val result = arrayListOf<GalleryMedia>()
            // Images and videos are each read from the start up to offset + limit, merged by date,
            // and the page is cut from the merged list.
            result.addAll(getImagesInternal(album, offset + limit, 0))
            result.addAll(getVideosInternal(album, offset + limit, 0))
            // The merged list is ordered by date before the page is cut, so order holds across
            // page boundaries.
            if (result.size > 1) result.sortByDescending { it.dateAdded }
            // With offset 30 and limit 30 it reads up to 60 images and 60 videos, sorts up to 120,
            // skips 30 and keeps 30. The newest 60 overall always lie within the newest 60 of each
            // kind, so the cut is exact, though later pages read ever more rows.
            ArrayList(result.drop(offset).take(limit))
        }
        factory?.let {
            stateLiveData =
                Transformations.switchMap(it.dataSourceLiveData) { source -> source.stateLiveData }
            mediaLiveData = LivePagedListBuilder<Int, GalleryMedia>(it, pagedListConfig).build()
            // Called only after both fields are assigned, so the caller can observe the new
            // LiveData.
            onDone()
        }
    }

    private fun getGallery(onDone: () -> Unit) {
        val pagedListConfig = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false)
            .build()
        factory = SimpleListDataSourceFactory(
            getApplication<Application>()
        ) { offset, limit ->
            val result = arrayListOf<GalleryMedia>()
            // getAllMedia takes limit first and offset second. Both kinds are read from the start
            // up to offset + limit, merged by date, and the page is cut from the merged list.
            result.addAll(getAllMedia(offset + limit, 0))
            // Sorting is skipped for 0 or 1 items, where the order cannot change.
            if (result.size > 1) result.sortByDescending { it.dateAdded }
            ArrayList(result.drop(offset).take(limit))
        }
        factory?.let {
            stateLiveData =
                Transformations.switchMap(it.dataSourceLiveData) { source -> source.stateLiveData }
            mediaLiveData = LivePagedListBuilder<Int, GalleryMedia>(it, pagedListConfig).build()
            onDone()
        }
    }

    private fun getImages(album: Album, onDone: () -> Unit) {
        val pagedListConfig = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false)
            .build()
        // A single kind can page in the query itself, so each page reads only its own rows.
        factory = SimpleListDataSourceFactory(
            getApplication<Application>()
        ) { offset, limit ->
            getImagesInternal(album, limit, offset)
        }
        factory?.let {
            stateLiveData =
                Transformations.switchMap(it.dataSourceLiveData) { source -> source.stateLiveData }
            mediaLiveData = LivePagedListBuilder<Int, GalleryMedia>(it, pagedListConfig).build()
            onDone()
        }
    }

    /**
     * Returns up to limit images in folders named album.folderName, newest first, starting at
     * offset.
     */
    private fun getImagesInternal(
        album: Album,
        limit: Int,
        offset: Int
    ): ArrayList<GalleryMedia> {

        val media = arrayListOf<GalleryMedia>()

        // Images are matched by display name only, so same-named folders in different paths fill
        // one album.
        val selectionArgsVideo = arrayOf<String>(album.folderName)

        val uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val projectionPhotos = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        // The page bounds travel in the sort-order string, as in getAllMedia.
        val sortOrder =
            MediaStore.Images.Media.DATE_ADDED + " desc limit " + limit + " offset " + offset

        val cursorBucket: Cursor? = getApplication<ZoopixApplication>().contentResolver.query(
            uriImages,
            projectionPhotos, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ", selectionArgsVideo,
            sortOrder
        )

        if (cursorBucket != null) {
            val dataColumn = cursorBucket.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            val mimeTypeColumn =
                cursorBucket.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val sizeColumn = cursorBucket.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateColumn =
                cursorBucket.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)

            val smsDate: Calendar = Calendar.getInstance(Locale.ENGLISH)

            while (cursorBucket.moveToNext()) {
                val data = cursorBucket.getString(dataColumn)

                if (data != null && data.isNotEmpty()) {
                    val image = GalleryMedia(
                        data
                    )
                    image.mimeType = cursorBucket.getString(mimeTypeColumn)
                    image.size = cursorBucket.getLong(sizeColumn)
                    image.mediaType = MediaType.IMAGE
                    smsDate.timeInMillis = cursorBucket.getLong(dateColumn) * 1000
                    image.dateAdded = smsDate.time
                    media.add(image)
                }
            }
            cursorBucket.close()
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("getImagesInternal cursorBucket is null")
        }

        return media
    }

    private fun getVideos(album: Album, onDone: () -> Unit) {
        val pagedListConfig = PagedList.Config.Builder().setPageSize(30).setEnablePlaceholders(false)
            .build()
        // Pages videos straight from the query, as getImages does for images.
        factory = SimpleListDataSourceFactory(
            getApplication<Application>()
        ) { offset, limit ->
            getVideosInternal(album, limit, offset)
        }
        factory?.let {
            stateLiveData =
                Transformations.switchMap(it.dataSourceLiveData) { source -> source.stateLiveData }
            mediaLiveData = LivePagedListBuilder<Int, GalleryMedia>(it, pagedListConfig).build()
            onDone()
        }
    }

    /**
     * Returns up to limit videos in folders named album.folderName, newest first, starting at
     * offset.
     */
    private fun getVideosInternal(
        album: Album,
        limit: Int,
        offset: Int
    ): ArrayList<GalleryMedia> {

        val media = arrayListOf<GalleryMedia>()

        val selectionArgsVideo = arrayOf<String>(album.folderName)

        val uriVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        // DATA, MIME_TYPE, SIZE and DATE_ADDED are MediaStore.MediaColumns names shared by the
        // image and video tables, so these Images constants name the same columns on the video
        // URI.
        val projectionPhotos = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        val sortOrder =
            MediaStore.Images.Media.DATE_ADDED + " desc limit " + limit + " offset " + offset

        val cursorBucket: Cursor? = getApplication<ZoopixApplication>().contentResolver.query(
            uriVideos,
            projectionPhotos, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? ", selectionArgsVideo,
            sortOrder
        )

        if (cursorBucket != null) {
            val dataColumn = cursorBucket.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)

            val mimeTypeColumn =
                cursorBucket.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
            val sizeColumn = cursorBucket.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val dateColumn =
                cursorBucket.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)

            val smsDate: Calendar = Calendar.getInstance(Locale.ENGLISH)

            while (cursorBucket.moveToNext()) {
                val data = cursorBucket.getString(dataColumn)

                if (data != null && data.isNotEmpty()) {
                    val image = GalleryMedia(
                        data
                    )
                    image.mimeType = cursorBucket.getString(mimeTypeColumn)
                    image.size = cursorBucket.getLong(sizeColumn)
                    // Typed VIDEO, but duration is not read on this path, unlike getAllMedia.
                    image.mediaType = MediaType.VIDEO
                    smsDate.timeInMillis = cursorBucket.getLong(dateColumn) * 1000
                    image.dateAdded = smsDate.time
                    media.add(image)
                }
            }
            cursorBucket.close()
        } else {
            AnalyticsUtils.trackCustomLoadGalleryEvent("getVideosInternal cursorBucket is null")
        }

        return media
    }

    fun invalidateDataSource() {
        // Invalidating the current data source makes the LivePagedList ask the factory for a fresh
        // one; nothing happens before getMedias has set a factory.
        factory?.dataSourceLiveData?.value?.invalidate()
    }

    fun retry() {
        // Invokes the data source's retry action on the doAsync thread, only when a factory, a
        // data source and a retry action are all present.
        doAsync { factory?.dataSourceLiveData?.value?.retry?.invoke() }
    }

    fun selectAlbum(album: Album) {
        // postValue lets any thread call this; observers get the album on the main thread, and a
        // second post before delivery replaces the first.
        albumSelected.postValue(album)
    }
}
