/* Stand-in for the native transcoder library (codecs, scaler, GPU encoders: a device-level host that can't be had).
 * It implements every native method of com.lanteza.wms.transcoder.model.TranscoderSessionNative so that the Java
 * side runs: instances, decoders, encoders and buffers are created and configured, nothing is really decoded or encoded
 * (no packets, no log statements): a video decoder gives back one blank frame for each frame added, of the size its
 * H.264 codec config gives (read by H264Utils.decodeAVCC) or that the frame handed in asks, and the licence challenge's response is always refused.
 * The Java side names the libraries it loads with hidden strings, so this library is handed to the JVM as an agent,
 * whose exported JNI functions the JVM binds native methods to:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o target/libtranscoderstub.so stubs/native/transcoderstub.c
 *   java -agentpath:target/libtranscoderstub.so ...
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define RESULT_REFUSED 1
#define DECODERS 256
#define PENDING 64
#define BUFFERS 64
#define DECODE_TAKEN 0x01 /* the frame added is taken */
#define DECODE_PICTURE 0x0e /* a decoded picture is given back, with its pts */
#define FOURCC_BGRA 0x41524742 /* the byte order TranscoderStreamUtils.nativeImageToBufferedImage reads */

/* the video decoder of an instance: its codec and frame size, the pts of the frames added and not yet given back,
 * the pts of the frame in each decoder buffer */
typedef struct
{
	volatile jlong instance;
	jlong codec;
	int width;
	int height;
	jlong pending[PENDING];
	int first;
	int count;
	jlong bufferPts[BUFFERS];
} Decoder;

static Decoder decoders[DECODERS];

static volatile jlong lastHandle = 0;

static jlong nextHandle(void)
{
	return __sync_add_and_fetch(&lastHandle, 1);
}

/* writes TranscoderLongByReference.value */
static void setLong(JNIEnv *env, jobject ref, jlong v)
{
	if (ref == NULL)
		return;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ref), "value", "J");
	if (f != NULL)
		(*env)->SetLongField(env, ref, f, v);
}

static Decoder *decoder(jlong instance)
{
	for (int i = 0; instance != 0 && i < DECODERS; i++)
		if (decoders[i].instance == instance)
			return &decoders[i];
	return NULL;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_8;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance(JNIEnv *env, jobject self)
{
	jlong handle = nextHandle();
	for (int i = 0; i < DECODERS; i++)
		if (__sync_bool_compare_and_swap(&decoders[i].instance, 0, handle))
			break;
	return handle;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance(JNIEnv *env, jobject self, jlong nativeInstance)
{
	Decoder *d = decoder(nativeInstance);
	if (d != NULL)
		memset(d, 0, sizeof(Decoder));
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge(JNIEnv *env, jobject self, jlong nativeInstance, jobject challengeLength)
{
	setLong(env, challengeLength, (jlong)time(NULL) * 2654435761LL);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse(JNIEnv *env, jobject self, jlong nativeInstance, jlong responseLength)
{
	return RESULT_REFUSED; /* no response is ever accepted: the licence check stays in force */
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setNativeLibPath(JNIEnv *env, jobject self, jlong nativeInstance, jstring libPath)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_initInstance(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodTranscoderTranscodeFrames(JNIEnv *env, jobject self, jlong nativeInstance, jobject nativeSettings, jobjectArray outputPackets, jobject nativePackets)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodTranscoderGetCodecConfig(JNIEnv *env, jobject self, jlong nativeInstance, jobject nativeSettings, jobject outputPacket)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodEncoderRun(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong nativeInstance, jlong decoderType, jlong decoderSubType, jlong cpuID)
{
	Decoder *d = decoder(nativeInstance);
	if (d != NULL)
	{
		d->codec = decoderType;
		d->count = 0;
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong nativeInstance, jlong decoderType, jlong decoderSubType)
{
	return Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate__JJJJ(env, self, nativeInstance, decoderType, decoderSubType, 0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBuffersCreate(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jobject videoFrame)
{
	Decoder *d = decoder(nativeInstance);
	if (d == NULL || videoFrame == NULL)
		return 0;
	/* the size the frame handed in asks (the scaler's), else the decoder's own */
	jclass frameClass = (*env)->GetObjectClass(env, videoFrame);
	jint width = (*env)->GetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "width", "I"));
	jint height = (*env)->GetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "height", "I"));
	if (width <= 0 || height <= 0)
	{
		width = d->width;
		height = d->height;
	}
	if (width <= 0 || height <= 0)
		return 0;
	jbyteArray bytes = (*env)->NewByteArray(env, width * height * 4); /* blank: all zero */
	if (bytes == NULL)
		return 0;
	(*env)->SetObjectField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "bytes", "[B"), bytes);
	(*env)->SetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "width", "I"), width);
	(*env)->SetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "height", "I"), height);
	(*env)->SetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "stride", "I"), width * 4);
	(*env)->SetIntField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "frameStartOffset", "I"), 0);
	(*env)->SetLongField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "fourcc", "J"), FOURCC_BGRA);
	(*env)->SetLongField(env, videoFrame, (*env)->GetFieldID(env, frameClass, "timecode", "J"), d->bufferPts[decodeType % BUFFERS]);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jobject videoFrame)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetGPUID(JNIEnv *env, jobject self, jlong nativeInstance, jlong gpuID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderApplyParameters(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderInitialize(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong nativeInstance, jbyteArray frameBuffer, jlong offset, jlong length)
{
	Decoder *d = decoder(nativeInstance);
	if (d == NULL || d->codec != 7 || frameBuffer == NULL)
		return 0;
	/* H.264: an AVCDecoderConfigurationRecord, read by the project's own H264Utils.decodeAVCC */
	jclass utils = (*env)->FindClass(env, "com/lanteza/wms/media/h264/H264Utils");
	jobject info = (*env)->CallStaticObjectMethod(env, utils, (*env)->GetStaticMethodID(env, utils, "decodeAVCC",
		"([BII)Lcom/lanteza/wms/media/h264/H264CodecConfigInfo;"), frameBuffer, (jint)offset, (jint)length);
	jclass infoClass = (*env)->GetObjectClass(env, info);
	d->width = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, infoClass, "getFrameWidth", "()I"));
	d->height = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, infoClass, "getFrameHeight", "()I"));
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderAddFrame(JNIEnv *env, jobject self, jlong nativeInstance, jbyteArray frameBuffer, jlong offset, jlong length, jlong pts, jlong dts)
{
	Decoder *d = decoder(nativeInstance);
	if (d == NULL)
		return 0;
	if (d->count == PENDING) /* the oldest is dropped */
	{
		d->first = (d->first + 1) % PENDING;
		d->count--;
	}
	d->pending[(d->first + d->count++) % PENDING] = pts;
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecode(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jobject status, jobject pts)
{
	/* no codec: the oldest frame added comes back as a blank picture in buffer decodeType */
	Decoder *d = decoder(nativeInstance);
	if (d == NULL || d->count == 0)
	{
		setLong(env, status, DECODE_TAKEN);
		return 0;
	}
	jlong framePts = d->pending[d->first];
	d->first = (d->first + 1) % PENDING;
	d->count--;
	d->bufferPts[decodeType % BUFFERS] = framePts;
	setLong(env, status, DECODE_TAKEN | DECODE_PICTURE);
	setLong(env, pts, framePts);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jobject status)
{
	setLong(env, status, 0);
	return 0; /* no frame ready */
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jlong reason)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrameSingle(JNIEnv *env, jobject self, jlong nativeInstance, jlong decodeType, jlong reason, jlong doCrop)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetFrameSizeLimits(JNIEnv *env, jobject self, jlong nativeInstance, jlong minWidth, jlong minHeight, jlong maxWidth, jlong maxHeight)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetsCreate(JNIEnv *env, jobject self, jlong nativeInstance, jlong gpuID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlong buffer, jlong w, jlong h, jlong stride, jobject bufferID)
{
	setLong(env, bufferID, nextHandle());
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlong bufferID, jobject videoFrame)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlong bufferID, jobject videoFrame)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetCrop(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlongArray cropRect)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetSourceRect(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlongArray rectInfo)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetPadding(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlongArray paddingInfo)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetDestinationRect(JNIEnv *env, jobject self, jlong nativeInstance, jlong bufferSetID, jlongArray rectInfo)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAdd(JNIEnv *env, jobject self, jlong nativeInstance, jlong outputGPUId, jlong type, jobject encoderID)
{
	setLong(env, encoderID, nextHandle());
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetDefaults(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong profile, jlong level)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetBitrate(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong maxBitrate)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameSize(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong outputWidth, jlong outputHeight)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetKeyFrameFollow(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong framesFollow)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameRate(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jdouble rate)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetGPUID(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong gpuID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderApplyParameters(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderInitialize(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderPreprocessFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong buffer, jlong doCrop)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAddFrame(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jlong buffer, jlong sourceOffset, jlong doCrop)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetEncodedFrames(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderID, jobject nativePackets)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJJ(JNIEnv *env, jobject self, jlong nativeInstance, jlong decoderType, jlong decoderSubType, jlong cpuID)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate__JJJ(JNIEnv *env, jobject self, jlong nativeInstance, jlong decoderType, jlong decoderSubType)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderApplyParameters(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderSetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderInitialize(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong nativeInstance, jbyteArray frameBuffer, jlong offset, jlong length)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderIsFirstFrameDecoded(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0; /* no codec: the first frame never decodes */
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFirstFrame(JNIEnv *env, jobject self, jlong nativeInstance, jbyteArray frameBuffer, jlong pts, jlong dts)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFrame(JNIEnv *env, jobject self, jlong nativeInstance, jbyteArray frameBuffer, jlong offset, jlong length, jlong pts, jlong dts)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderResetDecodedFrameState(JNIEnv *env, jobject self, jlong nativeInstance)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetSampleRate(JNIEnv *env, jobject self, jlong nativeInstance, jobject samplerate)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetChannels(JNIEnv *env, jobject self, jlong nativeInstance, jobject channels)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersCreate(JNIEnv *env, jobject self, jlong nativeInstance, jlong outputAudioSetId)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersAllocate(JNIEnv *env, jobject self, jlong nativeInstance, jlong outputAudioSetId, jlong numBuffers, jlong bufferSize)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAdd(JNIEnv *env, jobject self, jlong nativeInstance, jlong outputGPUId, jlong encoderType, jobject encoderId)
{
	setLong(env, encoderId, nextHandle());
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetSampleRate(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jlong sampleRate)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetChannels(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jlong channels)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetQuality(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jdouble quality)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetBitrate(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jlong bitrate)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderApplyParameters(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetParameterValues(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jobjectArray paramValues)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderInitialize(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetHeaders(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jobject nativePackets)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddSampleBuffer(JNIEnv *env, jobject self, jlong nativeInstance, jlong encoderId, jlong sampleBuffer, jobject nativePackets)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements(JNIEnv *env, jobject self, jlong nativeInstance, jobject statements)
{
	return 0;
}

