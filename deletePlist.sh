#!/bin/sh
# sh deletePlist.sh <file name>, run from the work folder: removes the manifest createPlist.sh wrote.
rm -f "plist/${1%.ipa}.plist"
