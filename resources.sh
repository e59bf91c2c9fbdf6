# Unpacks each AAR's classes into target/classes and builds R (the app's and every AAR's) with aapt.
set -e
cd target
mkdir -p r classes
for a in dependency/*.aar; do
d=${a%.aar}
mkdir -p $d
(cd $d && jar xf ../../$a && cd ../../classes && jar xf ../$d/classes.jar)
if [ -d $d/res ]; then S="$S -S $d/res" P=$P:`sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml`; fi
done
# aapt 1 rejects three forms in these AARs: rewritten in target/ only.
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' -e 's/"@id\//"@+id\//g' dependency/*/res/*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S --extra-packages ${P#:} -J r -F app.apk
javac -d classes `find r -name '*.java'`
