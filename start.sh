#!/bin/sh
# Brings apps.json in step with what changed under apps/ since the last commit, then commits both
# if anything changed.
# Run it from the work folder (a git repository holding apps/ and apps.json), as a link to this
# file: the program's jar is found beside the file that the link points at.
JAR="$(dirname "$(readlink -f "$0")")/target/app-index.jar"
WHO="$(git config user.name)"
TAB="$(printf '\t')"
git add -A apps
git -c core.quotePath=false diff --cached --name-status -M -- apps | while IFS="$TAB" read -r status old new; do
	case "$status" in
		A|M) java -cp "$JAR" AndroidStart file: "$old" "$WHO" ;;
		D) java -cp "$JAR" AndroidStart deleted: "${old#apps/}" ;;
		R*) java -cp "$JAR" AndroidStart renamed: "${old#apps/}" "$new" "$WHO" ;;
	esac
done
git add -A apps apps.json && { git diff --cached --quiet || git commit -q -m "更新应用"; }
