#!/bin/bash
# Starts the Trace Analyzer in a real Eclipse IDE, assembled from Maven Central's Eclipse bundles.
# Usage: ./start-trace-analyzer.sh WORKSPACE_DIR [-console]
# The workspace folder is kept between runs; -console opens the OSGi console on standard input.
# Uses the DISPLAY that is set, or starts Xvfb when none answers.
set -euo pipefail
cd "$(dirname "$0")"
HERE=$(pwd)
mkdir -p "${1:?usage: $0 WORKSPACE_DIR [-console]}"
WORKSPACE=$(cd "$1" && pwd)
shift
export JAVA_HOME=$(echo /usr/lib/jvm/temurin-25-jdk-*)
IDE=$HERE/target/ide
PLUGIN=$HERE/target/org.cydavio.traceAnalyzer-1.0.0.jar

# 0) what the IDE needs on the machine: GTK 3 for SWT, Xvfb, Maven
if ! ldconfig -p | grep -q 'libgtk-3\.so\.0' || ! command -v Xvfb >/dev/null || ! command -v mvn >/dev/null; then
	apt-get update -q
	apt-get install -y -q maven xvfb xauth libgtk-3-0 || apt-get install -y -q maven xvfb xauth libgtk-3-0t64
fi

# 1) the plug-in jar, rebuilt when a source is newer
CLEAN=""
if [ ! -f "$PLUGIN" ] || [ -n "$(find src/main META-INF plugin.xml icons pom.xml -newer "$PLUGIN" | head -1)" ]; then
	rm -f "$PLUGIN" # the jar plugin keeps a jar whose classes are unchanged, even with a newer manifest
	mvn -B -q -DskipTests package
	CLEAN=-clean # the framework's cache still holds the old jar
fi

# 2) the IDE's bundles
if [ ! -f "$IDE/plugins.done" ]; then
	rm -rf "$IDE"
	mvn -B -q -f eclipse/pom.xml dependency:copy-dependencies -DoutputDirectory="$IDE/plugins"
	touch "$IDE/plugins.done"
fi

manifest() { # the unfolded manifest of a jar
	unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | awk '/^ /{printf "%s", substr($0, 2); next} {printf "\n%s", $0} END {print ""}'
}

# 3) org.eclipse.e4.ui.css.core requires a bundle org.apache.batik.css; Maven Central has plain jars
WRAPPER=$IDE/org.apache.batik.css_1.19.0.jar
if [ ! -f "$WRAPPER" ]; then
	rm -rf "$IDE/batik" && mkdir -p "$IDE/batik/META-INF"
	for jar in "$IDE"/plugins/batik-*.jar "$IDE"/plugins/xml-apis-ext-*.jar "$IDE"/plugins/xmlgraphics-commons-*.jar; do
		unzip -q -o "$jar" -x 'META-INF/*' -d "$IDE/batik" || [ $? -eq 11 ] # 11: nothing but META-INF
	done
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n'
		printf 'Bundle-Version: 1.19.0\nDynamicImport-Package: *\nExport-Package: '
		separator=""
		for package in $(cd "$IDE/batik" && find . -name '*.class' | sed 's|^\./||; s|/[^/]*$||' | sort -u | tr / .); do
			case $package in org.w3c.css.sac*) version=1.3.0 ;; *) version=1.19.0 ;; esac
			printf '%s%s;version="%s"\n' "$separator" "$package" "$version"
			separator=" ,"
		done
	} > "$IDE/batik/META-INF/MANIFEST.MF"
	"$JAVA_HOME/bin/jar" --create --file "$WRAPPER" --manifest "$IDE/batik/META-INF/MANIFEST.MF" -C "$IDE/batik" org
fi

# 4) configuration/config.ini: every bundle, with the start levels the IDE needs
BUNDLES=""
for jar in "$IDE"/plugins/*.jar "$WRAPPER" "$PLUGIN"; do
	header=$(manifest "$jar")
	name=$(echo "$header" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case $name in
	"" | org.eclipse.osgi | org.eclipse.equinox.launcher) continue ;;
	org.eclipse.equinox.common | org.apache.felix.scr | org.eclipse.equinox.event | org.apache.aries.spifly.dynamic.bundle) flag="@2:start" ;;
	org.eclipse.core.runtime | org.apache.felix.gogo.* | org.eclipse.equinox.console) flag="@start" ;;
	*) flag="" ;;
	esac
	if echo "$header" | grep -q '^Eclipse-PlatformFilter:.*\(macosx\|win32\)'; then
		continue
	fi
	BUNDLES="$BUNDLES,reference:file:$jar$flag"
done
mkdir -p "$IDE/configuration"
cat > "$IDE/configuration/config.ini" <<INI
osgi.framework=file:$(ls "$IDE"/plugins/org.eclipse.osgi-[0-9]*.jar)
osgi.bundles=${BUNDLES#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
case " $* " in
*" -console "*) ;;
*) echo "gosh.args=--nointeractive" >> "$IDE/configuration/config.ini" ;; # the shell reads standard input only with -console
esac

# 5) a display
display_answers() {
	[ -n "${DISPLAY:-}" ] || return 1
	if command -v xdpyinfo >/dev/null; then
		xdpyinfo >/dev/null 2>&1
	else
		local number=${DISPLAY#*:}
		[ -e "/tmp/.X11-unix/X${number%%.*}" ]
	fi
}
if ! display_answers; then
	number=99
	while [ -e "/tmp/.X$number-lock" ]; do number=$((number - 1)); done
	Xvfb ":$number" -screen 0 1600x1000x24 >/dev/null 2>&1 &
	XVFB=$!
	trap 'kill $XVFB' EXIT
	export DISPLAY=":$number"
	sleep 2
	echo "No display answered; started Xvfb on $DISPLAY"
fi

# 6) the IDE
"$JAVA_HOME/bin/java" -jar "$(ls "$IDE"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)" \
	-configuration "file:$IDE/configuration/" -data "$WORKSPACE" -consoleLog $CLEAN "$@"
