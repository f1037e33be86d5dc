// libBeMakeup: the native engine behind com.sytetra.android.BeMakeup.NativeFunc.
// Layers are CV_8UC4 images whose bytes are B,G,R,A (Bitmap.getPixels ints on little endian):
// 0 the original photo, 1 the current photo, 2 the open editor's result, 3 a second input.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/photo.hpp>

#include <dlib/image_processing.h>

#include <algorithm>
#include <cfloat>
#include <cmath>
#include <filesystem>
#include <mutex>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

// Thrown inside the engine, turned into the Java exception of the same kind.
struct BadArg : std::runtime_error { using std::runtime_error::runtime_error; };
struct BadState : std::runtime_error { using std::runtime_error::runtime_error; };

std::mutex lock;
cv::Mat layers[4];
cv::CascadeClassifier cascade;
dlib::shape_predictor predictor;
bool modelReady = false;

template <typename F>
void guard(JNIEnv *env, F body)
{
    const char *cls = "java/lang/RuntimeException";
    std::string msg;
    try {
        std::lock_guard<std::mutex> hold(lock);
        body();
        return;
    } catch (const BadArg &e) {
        cls = "java/lang/IllegalArgumentException";
        msg = e.what();
    } catch (const BadState &e) {
        cls = "java/lang/IllegalStateException";
        msg = e.what();
    } catch (const std::exception &e) {
        msg = e.what();
    } catch (...) {
        msg = "native error";
    }
    if (!env->ExceptionCheck())
        env->ThrowNew(env->FindClass(cls), msg.c_str());
}

cv::Mat &photo(int layer)
{
    if (layers[0].empty())
        throw BadState("photo not initialized");
    if (layer < 0 || layer > 3)
        throw BadArg("layer out of range: " + std::to_string(layer));
    return layers[layer];
}

void checkArray(JNIEnv *env, jarray arr, long need)
{
    if (arr == nullptr || env->GetArrayLength(arr) < need)
        throw BadArg("array shorter than " + std::to_string(need));
}

// Mixes src toward dst by weight a (0..1) in place of dst, keeping src's alpha channel.
void mixInto(const cv::Mat &src, cv::Mat &dst, double a)
{
    cv::Mat mixed;
    cv::addWeighted(src, 1.0 - a, dst, a, 0.0, mixed);
    int from[] = {3, 3};
    cv::mixChannels(&src, 1, &mixed, 1, from, 1);
    dst = mixed;
}

// The rule of Helpers.isSkinColor, per pixel of a BGRA image: 255 where skin.
cv::Mat skinMask(const cv::Mat &bgra)
{
    cv::Mat mask(bgra.size(), CV_8UC1);
    for (int y = 0; y < bgra.rows; y++) {
        const uchar *p = bgra.ptr<uchar>(y);
        uchar *m = mask.ptr<uchar>(y);
        for (int x = 0; x < bgra.cols; x++, p += 4) {
            double B = p[0], G = p[1], R = p[2];
            double cb = -0.148 * R - 0.291 * G + B * 0.439 + 128;
            double cr = R * 0.439 - G * 0.368 - B * 0.071 + 128;
            m[x] = (cb > 77 && cb < 127 && cr > 133 && cr < 173) ? 255 : 0;
        }
    }
    return mask;
}

// Edge-keeping smoothing of a BGRA image, its radius following the photo size.
cv::Mat smoothed(const cv::Mat &bgra, double sigmaColor)
{
    cv::Mat bgr, out;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    int d = std::max(5, std::min(15, std::min(bgra.cols, bgra.rows) / 80));
    cv::bilateralFilter(bgr, out, d, sigmaColor, d * 2.0);
    cv::Mat res;
    cv::cvtColor(out, res, cv::COLOR_BGR2BGRA);
    int from[] = {3, 3};
    cv::mixChannels(&bgra, 1, &res, 1, from, 1);
    return res;
}

// Pushes the pixels around (x1, y1) toward (x2, y2) (Gustafsson's interactive warp).
void warp(const cv::Mat &src, cv::Mat &dst, int x1, int y1, int x2, int y2)
{
    src.copyTo(dst);
    double mx = x2 - x1, my = y2 - y1;
    double len2 = mx * mx + my * my;
    if (len2 == 0)
        return;
    double r = std::max(std::sqrt(len2) * 1.5, std::min(src.cols, src.rows) / 10.0);
    double r2 = r * r;
    cv::Rect area = cv::Rect((int) std::floor(x1 - r), (int) std::floor(y1 - r), (int) (2 * r) + 2, (int) (2 * r) + 2)
            & cv::Rect(0, 0, src.cols, src.rows);
    if (area.empty())
        return;
    cv::Mat mapX(area.size(), CV_32FC1), mapY(area.size(), CV_32FC1);
    for (int y = 0; y < area.height; y++) {
        float *px = mapX.ptr<float>(y), *py = mapY.ptr<float>(y);
        for (int x = 0; x < area.width; x++) {
            double fx = area.x + x, fy = area.y + y;
            double dx = fx - x1, dy = fy - y1;
            double d2 = dx * dx + dy * dy;
            if (d2 < r2) {
                double k = (r2 - d2) / (r2 - d2 + len2);
                k *= k;
                fx -= k * mx;
                fy -= k * my;
            }
            px[x] = (float) fx;
            py[x] = (float) fy;
        }
    }
    cv::Mat part = dst(area);
    cv::remap(src, part, mapX, mapY, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
}

// Fills the masked bytes of a BGR image from their surroundings.
cv::Mat healed(const cv::Mat &bgr, const cv::Mat &mask, double radius)
{
    cv::Mat out;
    if (cv::countNonZero(mask) == 0 || cv::countNonZero(mask) == (int) mask.total())
        return bgr.clone();
    cv::inpaint(bgr, mask, out, radius, cv::INPAINT_TELEA);
    return out;
}

} // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_init(JNIEnv *env, jclass, jint w, jint h)
{
    guard(env, [&] {
        if (w <= 0 || h <= 0 || (long) w * h > (1L << 28))
            throw BadArg("bad photo size");
        for (cv::Mat &m : layers)
            m = cv::Mat(h, w, CV_8UC4, cv::Scalar::all(0));
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_setRowPixels(JNIEnv *env, jclass, jint layer,
        jint row, jintArray pix)
{
    guard(env, [&] {
        cv::Mat &m = photo(layer);
        if (row < 0 || row >= m.rows)
            throw BadArg("row out of range: " + std::to_string(row));
        checkArray(env, pix, m.cols);
        env->GetIntArrayRegion(pix, 0, m.cols, (jint *) m.ptr(row));
        // A new original starts every other layer as its copy.
        if (layer == 0)
            for (int i = 1; i < 4; i++)
                memcpy(layers[i].ptr(row), m.ptr(row), m.cols * 4);
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_getRowPixels(JNIEnv *env, jclass, jint layer,
        jint row, jintArray pix)
{
    guard(env, [&] {
        cv::Mat &m = photo(layer);
        if (row < 0 || row >= m.rows)
            throw BadArg("row out of range: " + std::to_string(row));
        checkArray(env, pix, m.cols);
        env->SetIntArrayRegion(pix, 0, m.cols, (const jint *) m.ptr(row));
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_setCacheFolder(JNIEnv *env, jclass, jstring path)
{
    guard(env, [&] {
        if (path == nullptr)
            throw BadArg("no cache folder");
        const char *chars = env->GetStringUTFChars(path, nullptr);
        std::string folder(chars);
        env->ReleaseStringUTFChars(path, chars);

        // The earlier model stays in use until the new one has loaded.
        cv::CascadeClassifier faceCascade;
        if (!std::filesystem::exists(folder + "/frontalface.xml") || !faceCascade.load(folder + "/frontalface.xml"))
            throw BadArg("cannot load " + folder + "/frontalface.xml");
        namespace fs = std::filesystem;
        std::string model;
        std::error_code err;
        for (const fs::directory_entry &e : fs::directory_iterator(folder + "/Venus", err))
            if (e.is_regular_file() && e.path().extension() == ".dat")
                model = e.path().string();
        if (model.empty())
            throw BadArg("no shape predictor in " + folder + "/Venus");
        dlib::shape_predictor shapes;
        dlib::deserialize(model) >> shapes;
        cascade = faceCascade;
        predictor = shapes;
        modelReady = true;
    });
}

JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_facialDetect(JNIEnv *env, jclass,
        jfloatArray out, jint len)
{
    jint faces = 0;
    guard(env, [&] {
        if (len < 140)
            throw BadArg("landmark array needs 140 values");
        const cv::Mat &img = photo(1);
        if (!modelReady)
            throw BadState("face model not loaded");
        checkArray(env, out, len);

        cv::Mat gray, small;
        cv::cvtColor(img, gray, cv::COLOR_BGRA2GRAY);
        double scale = std::min(1.0, 640.0 / std::max(img.cols, img.rows));
        if (scale < 1.0)
            cv::resize(gray, small, cv::Size(), scale, scale, cv::INTER_AREA);
        else
            small = gray.clone();
        cv::equalizeHist(small, small);
        std::vector<cv::Rect> boxes;
        std::vector<int> levels;
        std::vector<double> weights;
        cascade.detectMultiScale(small, boxes, levels, weights, 1.1, 5, 0, cv::Size(40, 40), cv::Size(), true);
        faces = (jint) boxes.size();
        if (faces == 0)
            return;
        // The box with the best weight is the face to fit.
        size_t best = std::max_element(weights.begin(), weights.end()) - weights.begin();
        cv::Rect b = boxes[best];
        int left = (int) std::lround(b.x / scale), top = (int) std::lround(b.y / scale);
        int right = std::min(img.cols, (int) std::lround((b.x + b.width) / scale));
        int bottom = std::min(img.rows, (int) std::lround((b.y + b.height) / scale));

        dlib::array2d<unsigned char> dimg(gray.rows, gray.cols);
        for (int y = 0; y < gray.rows; y++)
            memcpy(&dimg[y][0], gray.ptr(y), gray.cols);
        dlib::full_object_detection shape = predictor(dimg, dlib::rectangle(left, top, right - 1, bottom - 1));
        if (shape.num_parts() != 68)
            throw BadState("the shape predictor is not a 68-point model");
        // The box written is the detected one grown to hold every point, within the photo.
        float pts[140];
        for (int i = 0; i < 68; i++) {
            pts[i * 2] = (float) shape.part(i).x();
            pts[i * 2 + 1] = (float) shape.part(i).y();
            left = std::min(left, (int) std::floor(pts[i * 2]));
            top = std::min(top, (int) std::floor(pts[i * 2 + 1]));
            right = std::max(right, (int) std::ceil(pts[i * 2]));
            bottom = std::max(bottom, (int) std::ceil(pts[i * 2 + 1]));
        }
        pts[136] = (float) std::max(0, left);
        pts[137] = (float) std::max(0, top);
        pts[138] = (float) std::min(img.cols, right);
        pts[139] = (float) std::min(img.rows, bottom);
        env->SetFloatArrayRegion(out, 0, 140, pts);
    });
    return faces;
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_onStartEditor(JNIEnv *env, jclass, jint)
{
    guard(env, [&] {
        photo(1).copyTo(layers[2]);
        layers[1].copyTo(layers[3]);
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_onEndEditor(JNIEnv *env, jclass, jint keep)
{
    guard(env, [&] {
        if (keep == 1)
            photo(2).copyTo(layers[1]);
        else
            photo(1).copyTo(layers[2]);
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procBeautySkin(JNIEnv *env, jclass, jint layer,
        jint mode, jint alpha)
{
    guard(env, [&] {
        const cv::Mat &src = photo(layer);
        if (mode != 0 && mode != 1)
            throw BadArg("beauty mode must be 0 or 1");
        if (alpha < 0 || alpha > 100)
            throw BadArg("alpha must be 0..100");
        cv::Mat fx;
        if (mode == 0) {
            fx = smoothed(src, 40.0);
        } else {
            // A log curve that lifts the mid tones: 0 and 255 stay, 128 becomes about 174.
            cv::Mat lut(1, 256, CV_8UC1);
            for (int i = 0; i < 256; i++)
                lut.at<uchar>(i) = cv::saturate_cast<uchar>(255.0 * std::log(i / 255.0 * 3.0 + 1.0) / std::log(4.0));
            cv::LUT(src, lut, fx);
        }
        cv::Mat res = fx;
        mixInto(src, res, alpha / 100.0);
        layers[2] = res;
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procAutoRetouch(JNIEnv *env, jclass, jint step)
{
    guard(env, [&] {
        const cv::Mat &src = photo(1);
        if (step == -1)
            return; // the step keeps nothing between calls
        if (step != 1)
            throw BadArg("retouch step must be 1 or -1");
        // Skin is smoothed strongly and its tone evened, blended in through a soft skin mask.
        cv::Mat fx = smoothed(src, 60.0), mask, soft;
        skinMask(src).convertTo(mask, CV_32F, 1.0 / 255);
        double sigma = std::max(2.0, std::min(src.cols, src.rows) / 200.0);
        cv::GaussianBlur(mask, soft, cv::Size(), sigma);
        cv::Mat even;
        cv::GaussianBlur(fx, even, cv::Size(), sigma * 3);
        cv::addWeighted(fx, 0.8, even, 0.2, 0.0, fx);
        cv::Mat res(src.size(), CV_8UC4);
        for (int y = 0; y < src.rows; y++) {
            const uchar *s = src.ptr<uchar>(y), *f = fx.ptr<uchar>(y);
            const float *m = soft.ptr<float>(y);
            uchar *o = res.ptr<uchar>(y);
            for (int x = 0; x < src.cols; x++)
                for (int c = 0; c < 4; c++) {
                    int i = x * 4 + c;
                    o[i] = c == 3 ? s[i] : cv::saturate_cast<uchar>(s[i] + (f[i] - s[i]) * m[x]);
                }
        }
        layers[2] = res;
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procMergeFilter(JNIEnv *env, jclass, jint type,
        jint alpha)
{
    guard(env, [&] {
        const cv::Mat &src = photo(1);
        const cv::Mat &fx = layers[3];
        if (type != 0 && type != 1)
            throw BadArg("merge type must be 0 or 1");
        if (alpha < 0 || alpha > 255)
            throw BadArg("alpha must be 0..255");
        cv::Mat res(src.size(), CV_8UC4);
        cv::Mat skin = type == 0 ? skinMask(src) : cv::Mat(src.size(), CV_8UC1, cv::Scalar(255));
        for (int y = 0; y < src.rows; y++) {
            const uchar *s = src.ptr<uchar>(y), *f = fx.ptr<uchar>(y), *m = skin.ptr<uchar>(y);
            uchar *o = res.ptr<uchar>(y);
            for (int x = 0; x < src.cols * 4; x++)
                o[x] = m[x / 4] ? (uchar) ((s[x] * (255 - alpha) + f[x] * alpha + 127) / 255) : s[x];
        }
        layers[2] = res;
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procImageSlim(JNIEnv *env, jclass, jint x1,
        jint y1, jint x2, jint y2, jint mode)
{
    guard(env, [&] {
        photo(2);
        if (mode < 0 || mode > 2)
            throw BadArg("slim mode must be 0..2");
        if (mode == 0)
            layers[2].copyTo(layers[3]);
        cv::Mat src = mode == 1 ? layers[1] : layers[2].clone();
        warp(src, layers[2], x1, y1, x2, y2);
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procImageHeal(JNIEnv *env, jclass, jint, jint,
        jint x, jint y, jint size, jint, jbyteArray maskBytes)
{
    guard(env, [&] {
        cv::Mat &dst = photo(2);
        if (size <= 0 || size > 4096)
            throw BadArg("bad patch size");
        checkArray(env, maskBytes, (long) size * size);
        // An ALPHA_8 bitmap's rows may be padded: the stride follows the byte count.
        int stride = env->GetArrayLength(maskBytes) / size;
        std::vector<jbyte> bytes(env->GetArrayLength(maskBytes));
        env->GetByteArrayRegion(maskBytes, 0, (jsize) bytes.size(), bytes.data());
        dst.copyTo(layers[3]);

        cv::Rect whole(0, 0, dst.cols, dst.rows);
        cv::Rect patch = cv::Rect(x, y, size, size) & whole;
        if (patch.empty())
            return;
        // The patch and a margin of half its size around it.
        int margin = std::max(2, size / 2);
        cv::Rect area = cv::Rect(x - margin, y - margin, size + margin * 2, size + margin * 2) & whole;
        cv::Mat weight(area.size(), CV_8UC1, cv::Scalar(0));
        for (int py = patch.y; py < patch.y + patch.height; py++)
            for (int px = patch.x; px < patch.x + patch.width; px++)
                weight.at<uchar>(py - area.y, px - area.x) = (uchar) bytes[(py - y) * stride + (px - x)];
        double top;
        cv::minMaxLoc(weight, nullptr, &top);
        if (top == 0)
            return;
        cv::Mat bgr, all, fill, hole = weight > 0;
        cv::cvtColor(dst, all, cv::COLOR_BGRA2BGR);
        bgr = all(area);
        // Texture comes from the nearby spot whose surroundings match best (outside the patch);
        // its colour is then evened to the surroundings by the inpainted difference.
        cv::Rect search = cv::Rect(area.x - size * 2, area.y - size * 2, area.width + size * 4,
                                   area.height + size * 4) & whole;
        cv::Mat score;
        cv::matchTemplate(all(search), bgr, score, cv::TM_SQDIFF, hole == 0);
        cv::Point best(-1, -1);
        float low = FLT_MAX;
        for (int sy = 0; sy < score.rows; sy++)
            for (int sx = 0; sx < score.cols; sx++) {
                int dx = search.x + sx - area.x, dy = search.y + sy - area.y;
                if (std::abs(dx) < area.width && std::abs(dy) < area.height)
                    continue;
                if (score.at<float>(sy, sx) < low) {
                    low = score.at<float>(sy, sx);
                    best = cv::Point(search.x + sx, search.y + sy);
                }
            }
        if (best.x < 0) {
            fill = healed(bgr, hole, std::max(3, size / 8));
        } else {
            cv::Mat src = all(cv::Rect(best, area.size())), diff, even;
            cv::subtract(bgr, src, diff, cv::noArray(), CV_16SC3);
            diff.convertTo(diff, CV_8UC3, 1.0, 128.0);
            even = healed(diff, hole, std::max(3, size / 8));
            even.convertTo(even, CV_16SC3, 1.0, -128.0);
            cv::add(src, even, fill, cv::noArray(), CV_8UC3);
        }
        // The fill replaces the photo by the mask's strength, fully at its peak.
        for (int py = 0; py < area.height; py++) {
            uchar *o = dst.ptr<uchar>(area.y + py) + area.x * 4;
            const uchar *f = fill.ptr<uchar>(py), *w = weight.ptr<uchar>(py);
            for (int px = 0; px < area.width; px++) {
                double a = w[px] / top;
                for (int c = 0; c < 3; c++)
                    o[px * 4 + c] = cv::saturate_cast<uchar>(o[px * 4 + c] * (1 - a) + f[px * 3 + c] * a);
            }
        }
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procHealColor(JNIEnv *env, jclass,
        jintArray pixels, jint bw, jint bh, jint x, jint y, jint w, jint h)
{
    guard(env, [&] {
        const cv::Mat &src = photo(1);
        if (bw <= 0 || bh <= 0 || w <= 0 || h <= 0)
            throw BadArg("empty rect");
        checkArray(env, pixels, (long) bw * bh);
        cv::Rect rect(x, y, w, h);
        cv::Rect in = rect & cv::Rect(0, 0, src.cols, src.rows);
        if (in.empty())
            throw BadArg("rect outside the photo");
        // The rect's skin, its parts outside the photo repeated from the edge, at the mask's size.
        cv::Mat bgr, part, skin;
        cv::cvtColor(src(in), bgr, cv::COLOR_BGRA2BGR);
        cv::copyMakeBorder(bgr, part, in.y - rect.y, rect.br().y - in.br().y, in.x - rect.x,
                           rect.br().x - in.br().x, cv::BORDER_REPLICATE);
        cv::resize(part, skin, cv::Size(bw, bh), 0, 0, cv::INTER_AREA);

        // Brow hairs are what is darker than the closing (a max then min filter wider than the brow).
        cv::Mat gray, light, hair;
        cv::cvtColor(skin, gray, cv::COLOR_BGR2GRAY);
        int k = std::max(3, std::max(bw, bh) / 3) | 1;
        cv::morphologyEx(gray, light, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(k, k)));
        cv::subtract(light, gray, hair);
        hair = hair > 12;
        cv::dilate(hair, hair, cv::Mat(), cv::Point(-1, -1), std::max(1, std::min(bw, bh) / 40));
        cv::Mat clean = healed(skin, hair, std::max(3, std::min(bw, bh) / 10));
        cv::GaussianBlur(clean, clean, cv::Size(), std::max(1.0, std::min(bw, bh) / 20.0));

        std::vector<jint> pix((size_t) bw * bh);
        env->GetIntArrayRegion(pixels, 0, (jsize) pix.size(), pix.data());
        for (int py = 0; py < bh; py++) {
            const uchar *c = clean.ptr<uchar>(py);
            for (int px = 0; px < bw; px++) {
                jint &p = pix[(size_t) py * bw + px];
                p = (jint) (((uint32_t) p & 0xFF000000u) | ((uint32_t) c[px * 3 + 2] << 16)
                            | ((uint32_t) c[px * 3 + 1] << 8) | c[px * 3]);
            }
        }
        env->SetIntArrayRegion(pixels, 0, (jsize) pix.size(), pix.data());
    });
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_exit(JNIEnv *env, jclass)
{
    guard(env, [&] {
        for (cv::Mat &m : layers)
            m.release();
        cascade = cv::CascadeClassifier();
        predictor = dlib::shape_predictor();
        modelReady = false;
    });
}

} // extern "C"
