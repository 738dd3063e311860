#!/bin/sh
# Commits apps.json, if it changed, after the edit window has saved new text into it (the window
# runs: sh edit.sh -f).
# Run it from the work folder.
git add apps.json && { git diff --cached --quiet -- apps.json || git commit -q -m "编辑更新内容" -- apps.json; }
