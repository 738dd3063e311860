#!/bin/sh
# sh createPlist.sh <bundle id> <version name> <label> <file name>, run from the work folder:
# writes the over-the-air install manifest of apps/<file name> to plist/<file name less .ipa>.plist.
# The IPA's address is $APPS_BASE_URL/apps/<file name>; APPS_BASE_URL defaults to this machine.
BASE_URL="${APPS_BASE_URL:-https://localhost}"
esc() { printf '%s' "$1" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'; }
mkdir -p plist
cat > "plist/${4%.ipa}.plist" <<END
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
	<key>items</key>
	<array>
		<dict>
			<key>assets</key>
			<array>
				<dict>
					<key>kind</key>
					<string>software-package</string>
					<key>url</key>
					<string>$(esc "$BASE_URL/apps/$4")</string>
				</dict>
			</array>
			<key>metadata</key>
			<dict>
				<key>bundle-identifier</key>
				<string>$(esc "$1")</string>
				<key>bundle-version</key>
				<string>$(esc "$2")</string>
				<key>kind</key>
				<string>software</string>
				<key>title</key>
				<string>$(esc "$3")</string>
			</dict>
		</dict>
	</array>
</dict>
</plist>
END
